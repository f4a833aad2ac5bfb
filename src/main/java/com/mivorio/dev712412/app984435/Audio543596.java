/*
 * A screen that lists one playlist built from resource arrays and plays it through a bound
 * AudioService, with a bound AudioCacheService for downloads. The playlist either comes straight
 * from the arrays or, when it is expandable, arrives later from Audio543596_PlaylistManager as
 * broadcasts. PlaylistManagerReceiver handles those broadcasts, syncs the new list into the
 * service and rebuilds the adapter. Playback state comes back through local broadcasts to
 * AudioServiceReceiver, and updatePlaybackUi rebuilds the controls whenever the state changes or
 * the service connects. Track info uses two dialogs in order: progress dialog 3 starts a lookup
 * task, and the task's callback posts the filling and opening of dialog 2. Services and receivers
 * are bound and registered in onStart and released in onStop.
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
 * The screen acts as its own click listener for the control buttons and as the adapter's row-click
 * and context-menu listener, which is why setupAdapter passes this instance three times when
 * building the PlaylistAdapter.
 */
public class Audio543596
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * adManager is static, so every instance of this screen shares one AdGate.
     */
    private static boolean isActive = true;
    private static MivorioActivity.AdGate adManager;

    /**
     * Holds the last background given to applyColors other than -1. Only the music control bar is
     * painted with it.
     */
    private int backgroundColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing.
     * updatePlaybackUi and the receiver compare it with the no_track string to decide whether a
     * new title may replace it, and onSaveInstanceState stores it as StatusText.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy. It therefore
     * stays set after onStop unbinds, so every user checks it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private Audio543596.AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect. onStart
     * reads it to avoid binding the cache service twice.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download, queue and delete paths send an intent to AudioCacheService
     * instead of calling it directly. Cancelling a download does nothing without it.
     */
    private AudioCacheService audioCacheService;
    private Audio543596.SetRingtoneReceiver setRingtoneReceiver;
    private Audio543596.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a refresh never outlives the started
     * state.
     */
    private Audio543596.CacheRefreshTask cacheTask;
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills its children, and
     * onSaveInstanceState reads its scroll view while the dialog shows.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the info dialog's scroll view. It is read while the dialog
     * shows, saved as TrackInfoScrollY, applied after layout in onPrepareDialog, and reset to 0
     * before each new entry opens.
     */
    int trackInfoScrollY;
    /**
     * These six strings are exactly what dialog 2 shows. The info callbacks and populateTrackInfo
     * write them, onPrepareDialog hides any section whose text is empty, and onSaveInstanceState
     * keeps them so a recreated screen can redraw the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. The context menu sets it before showDialog(3), it
     * is saved as GettingTrackInfo, and it is cleared when the lookup ends, fails or is cancelled.
     * onCreate treats its presence after recreation as a track-info restore.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled with interruption when dialog 3 is cancelled or the
     * activity is destroyed, and it is cleared once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * The uri of the last live stream whose lookup failed with a fetch-related code. isNewHtml
     * compares uris with it, so that stream is not queried again. volatile makes a write made on
     * any thread visible to later reads.
     */
    volatile String lastInvalidHtml;
    /**
     * True when the resource arrays need Audio543596_PlaylistManager to build the list. It decides
     * whether onStop saves the list and whether onRestart reloads or expands it, and it survives
     * recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service exist. onServiceConnected
     * or setupAdapter, whichever finds both present first, consumes it and resets it.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Reports the first fully visible row for saveScrollPosition and scrolls back to the stored
     * row in restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. It stays null when the menu has no
     * refresh action, and then both animation methods only update the pending flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu existed. onCreateOptionsMenu starts
     * the animation when it sees the flag, and the flag is saved across recreation so an expansion
     * still in progress keeps its indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only for an expandable playlist
     * and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info. The dialog's OK button and cancel clear it.
     * onPrepareDialog fills the dialog only when it is true, and onCreate restores it, so after
     * recreation the dialog is rebuilt from the saved fields.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. onServiceConnected may replace it with the service's own
     * instance, so both then share one current index and player state. The manager receiver
     * replaces it after a load or expansion.
     */
    private Playlist playlist;
    private PendingAction infoLoader;
    /**
     * These view references are looked up lazily by the setters that use them and stay null when
     * the layout lacks the view. Every user checks for null before touching them.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is only passed to LabelResolver.getLabel when a share text would otherwise
     * be empty.
     */
    int selectedIndex;
    /**
     * Holds the sound type (1, 2 or 3) and the playlist position of a sound request that waits on
     * a permission. -1 in both means no request is open, and onActivityResult continues only when
     * both are set.
     */
    private int pendingRequestType;
    private int pendingRequestIndex;
    private PlayerType playerType;
    /**
     * One Toast, created on first use by showToast and reused afterwards.
     */
    private Toast toast;
    /**
     * Both colors start at a fixed ARGB value until applyAccentColor runs at the end of onCreate.
     * The controls take accentColor, and the shuffle and repeat indicators take secondaryColor.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * serviceBound becomes true once the audio connection arrives. bindRequested is set when
     * bindService is called and cleared only in onStop, so onStart does not bind again while a
     * connection is still on its way.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Flags for the context-menu entries and the share action. All start true in the constructor.
     * The context-menu flags are checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareContextAllowed;
    private boolean shareMenuEnabled;
    /**
     * The visibility the blink timer applies on its next tick. It flips on every tick, so the
     * elapsed-time view alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it uses the looper of the thread that builds the activity,
     * which is the main thread. Track-info dialog work is posted through it.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * The track index from the AutoPlayTrack launch extra, or -1. It is read only on a fresh start
     * and is consumed exactly once, by onServiceConnected or setupAdapter.
     */
    private int autoPlayTrack;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    /**
     * Only field defaults are set here. Views, services and receivers are attached later, in
     * onCreate and onStart.
     */
    public Audio543596() {
        super();

        // -1 in these index fields means no selection and no pending permission request.
        this.selectedIndex = -1;
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareContextAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        // new Handler() binds to the looper of the current thread. Activities are constructed on
        // the main thread, so posted runnables run where dialogs may be touched.
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Toggles the elapsed time display while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Ticks that arrive before the elapsed-time view has been looked up do nothing,
                // and blinkVisible does not flip until the view exists.
                if(Audio543596.this.currentTimeView != null) {
                    // blinkVisible true makes the view VISIBLE (0), false makes it INVISIBLE (4).
                    // INVISIBLE keeps the view's space, so the other controls do not shift while
                    // it blinks.
                    Audio543596.this.currentTimeView.setVisibility(Audio543596.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                    Audio543596.this.blinkVisible = !Audio543596.this.blinkVisible;
                }

            }
        });
        // Moves the seek bar and elapsed time once a second. It reposts itself only while the
        // service is playing, so a pause ends the chain and updatePlaybackUi starts it again. A
        // position of -1 shows "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio543596.this.audioService != null) {
                    if(Audio543596.this.seekBar != null) {
                        int position = Audio543596.this.audioService.getPosition();
                        if(position != -1) {
                            Audio543596.this.seekBar.setProgress(position);
                            Audio543596.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio543596.this.seekBar.setProgress(position);
                            Audio543596.this.setCurrentTimeText("0:00");
                        }

                        if(Audio543596.this.audioService.isPlaying()) {
                            Audio543596.this.seekBar.postDelayed(Audio543596.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Bound from onStart, and from playTrack when no binding exists yet, then unbound in onStop.
     * On connect it takes the service from the binder, aligns the two playlists and uses up any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is read with get(), so the service can come back null. The checks below
            // allow for that.
            Audio543596.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio543596.this.serviceBound = true;
            // The controls are rebuilt before any playlist is adopted below, so this first pass
            // judges isPlayingThisPlaylist against the list the screen held at connect time.
            Audio543596.this.updatePlaybackUi();
            // Connecting to a paused session of this playlist starts the blink at once.
            if(Audio543596.this.audioService != null && Audio543596.this.isPlayingThisPlaylist()
                    && Audio543596.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio543596.this.startBlink();
            }

            // Playlist alignment needs both a local list and a connected service. Without them
            // only the mode indicators are refreshed at the end.
            if(Audio543596.this.playlist != null && Audio543596.this.audioService != null) {
                Playlist servicePlaylist = Audio543596.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty copy of this playlist, the
                    // activity adopts the service's instance, so both share one current index and
                    // player state. A different non-empty service playlist is left as it is. Only
                    // a missing or empty one is replaced with this screen's list.
                    if(Audio543596.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio543596.this.playlist = servicePlaylist;
                        // startIndex 0 and autoplay off are set whenever the service keeps or
                        // receives this list, so handing over the list does not start playback by
                        // itself.
                        Audio543596.this.audioService.startIndex = 0;
                        Audio543596.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio543596.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio543596.this.audioService.setPlaylist(Audio543596.this.playlist);
                    Audio543596.this.audioService.startIndex = 0;
                    Audio543596.this.audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over a plain auto-start. Both are cleared
                // so a later reconnect does not start playback again. serviceBound is already true
                // here, so playTrack refreshes the controls rather than binding a second time.
                if(Audio543596.this.autoPlayTrack >= 0) {
                    Audio543596.this.playTrack(Audio543596.this.autoPlayTrack);
                    Audio543596.this.autoPlayTrack = -1;
                    Audio543596.this.autoStartPending = false;
                } else if(Audio543596.this.autoStartPending) {
                    Audio543596.this.playTrack(0);
                    Audio543596.this.autoStartPending = false;
                }
            }

            // Runs on every connect, even without a playlist, so the shuffle and repeat icons show
            // the stored modes.
            Audio543596.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops. audioService and bindRequested keep their values until
            // onStop or onDestroy.
            Audio543596.this.serviceBound = false;
        }
    };
    /**
     * Bound in onStart whenever cacheBound is false, and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio543596.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio543596.this.cacheBound = true;
            // The cache file is selected before this screen's own cache file is merged into it.
            Audio543596.this.audioCacheService.selectCache("audio_cache.dat");
            Audio543596.this.audioCacheService.loadAndMerge("Audio543596_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio543596.this.cacheBound = false;
            Audio543596.this.infoLoader = null;
        }
    };

    static {
        adManager = new MivorioActivity.AdGate();
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then startProgressWhenReady
     * records the request, and onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            // Expanding the refresh item's action view is what this screen treats as the running
            // animation, and collapsing it in stopRefreshAnimation ends it.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.startProgressWhenReady = pending;
    }

    /**
     * Also cancels a start that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service plays this playlist, the
     * seek bar is enabled and sized to the duration. The title is taken from the service only if
     * none is shown or it shows the no-track text. Otherwise everything resets to "0:00" and the
     * no-track title, and the list is redrawn. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call rather than taken from the cache, since
        // onStop clears the reference.
        this.seekBar = this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only from a prepared service. An unprepared one
                // on this playlist only zeroes the bar, while the buttons below still follow
                // isPlaying.
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null trackTitleView also lets the service's text replace the title.
                    // playTrack and onStop clear that reference, so the first refresh after either
                    // takes the now-playing text.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String positionText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    // A duration of -1 shows "0:00" as the total, the same fallback as the
                    // position above.
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop only while playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Dragging seeks the service only when it plays this playlist. The time label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio543596.this.audioService != null) {
                            if(Audio543596.this.isPlayingThisPlaylist()) {
                                Audio543596.this.audioService.seekTo(progress);
                            }

                            Audio543596.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The play and pause buttons follow isPlaying even when the service is not yet
                // prepared.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // Reached when no service is bound or it plays another playlist. Every control falls
            // back to its idle state, and the blink stops with the elapsed time left visible.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            // Rows are rebound so none keeps the look of a state that no longer applies to this
            // screen.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * The playlist is set on the manager before the SAVE intent goes out, since the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.action.SAVE", null, this, Audio543596_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543596_playlist.json");
        Audio543596_PlaylistManager.setCurrentPlaylist(this.playlist);
        // onStop calls this for expandable lists unless the manager is already saving, and
        // PlaylistManagerReceiver calls it right after a load.
        this.startService(intent);
    }

    /**
     * The blink timer may stop on a hidden tick, so the elapsed-time view is forced back to
     * VISIBLE. Nothing happens while that view has not been looked up yet.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Title "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)". With only album
     * "LP" it gives "Song (LP)", and with none of the three the bare title. Remote items add a
     * space and the uri. Without a title the uri alone is used, and with neither the label is
     * empty. The result is always the listening_to text around that label, even for a null item.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }

                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        if(hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    }

                    title = text + ")";
                }

                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, label);
    }

    /**
     * maxAgeMillis is the oldest saved playlist the manager should accept: 0 from onCreate while
     * track info is being restored, otherwise a day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.action.LOAD", null, this, Audio543596_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543596_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The outcome reaches PlaylistManagerReceiver, which listens for PLAYLIST_LOADED and for
        // PLAYLIST_NOT_LOADED. The latter falls back to expandPlaylist.
        this.startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog shows for dialog 2. metadata is compared with
     * TrackMetadata2.empty() by reference. Artist, album and year are always set to "", so those
     * sections stay hidden and only the title, stream status and description can appear. With a
     * song title, the dialog title is the item title, two line separators, then the song title.
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastText;
        // Only the shared instance returned by TrackMetadata2.empty() takes the plain branch.
        // onPrepareDialog passes that instance for a live stream it skips, so a skipped stream
        // shows no stream section.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String lineEnd = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineEnd + lineEnd + metadata.getSongTitle() : item.title;
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners, bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineEnd)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineEnd)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineEnd)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineEnd)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            // Without usable metadata the dialog title is the bare item title, and the empty
            // shoutcast text keeps the stream section hidden.
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the info tasks' callbacks. The dialog work is posted to the handler created with
     * the activity, so dialogs are only touched on that thread. infoTask and pendingItem are
     * cleared first, so onSaveInstanceState stops saving a lookup that has already finished.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog closes before the fields are filled and dialog 2 is
                    // shown. The scroll offset is reset so a new entry opens at the top.
                    Audio543596.this.removeDialog(3);
                    Audio543596.this.populateTrackInfo(item, metadata);
                    Audio543596.this.trackInfoScrollY = 0;
                    Audio543596.this.showingTrackInfo = true;
                    Audio543596.this.showDialog(2);

                    // A live stream that was skipped because its uri equals lastInvalidHtml logs
                    // "Invalid 7.html". A uri that has not failed before logs "Valid 7.html".
                    String resultText = Audio543596.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", resultText);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only tints it with the accent. SEQUENTIAL resets the
     * icon and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                // Any other mode gets the sequential look: the plain icon in the secondary color.
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Shuffling reorders the local playlist. The service's copy is shuffled separately only when
     * it does not already share its order with the local one, so a shared order is not shuffled
     * twice. The mode is stored by enum name under "PLAYLIST_MODE" with commit, which writes
     * synchronously, so getShuffleMode reads it back at once. The toast shows only for a non-empty
     * message, and the menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Picks the icon and tint for each repeat mode. OFF uses the plain icon in the secondary
     * color, ONE_TRACK the repeat-one icon in the accent, and ALL_TRACKS the plain icon in the
     * accent. For ALL_TRACKS a colorPrimary filter is set first, then replaced by the accent
     * filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                // An unknown mode gets the OFF look and returns before the shared tint line.
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The service, the local playlist, the indicator and the stored "REPEAT_MODE" are all updated,
     * so getRepeatMode returns the new mode at once. The menu paths pass a null message and show
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons go to the same click listener, which tells them apart by its which argument. A
     * cancel by back key or outside touch goes to cancelListener instead, so each caller must
     * clear its pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; the other is GONE (8). Pause shows only when
     * playing and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();

        // Each button reference is looked up once and cached. A layout without the button just
        // leaves it null.
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null or empty name, or an unbound cache service, counts as not cached.
     */
    private boolean isCachedFileValid(String fileName) {
        // getItemPath turns the cache file name into a path, and only the existence of that file
        // on disk counts. Its size and content are not checked.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any uri except the last one that returned no stream metadata. null is never new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastInvalidHtml);
    }

    /**
     * type is 1, 2 or 3 for ringtone, notification or alarm, and it doubles as the permission
     * request code. index is the playlist position. The pair stays in pendingRequestType and
     * pendingRequestIndex while the request is open, because onRequestPermissionsResult and
     * onActivityResult read the index back from there. When the permission is already held
     * (checkSelfPermission returns PERMISSION_GRANTED), the sound is set at once.
     */
    private void requestWriteStoragePermission(int type, int index) {
        this.pendingRequestType = type;
        this.pendingRequestIndex = index;
        // Without the grant, the system request goes out at once, unless Android says a rationale
        // should be shown. In that case the confirm dialog comes first, and only its OK button
        // continues to the request.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 (BUTTON_POSITIVE) to go on to the system request. -2
                        // (BUTTON_NEGATIVE) or any other value drops the pending request.
                        switch(which) {
                            case -2:
                                Audio543596.this.pendingRequestType = -1;
                                Audio543596.this.pendingRequestIndex = -1;
                                return;
                            case -1:
                                // The request code is the stored type, which
                                // onRequestPermissionsResult switches on to pick the sound type.
                                ActivityCompat.requestPermissions(Audio543596.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio543596.this.pendingRequestType);
                                return;
                            default:
                                Audio543596.this.pendingRequestType = -1;
                                Audio543596.this.pendingRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio543596.this.pendingRequestType = -1;
                        Audio543596.this.pendingRequestIndex = -1;
                    }
                });
                return;
            }

            // The same request without a rationale dialog. Its answer arrives in
            // onRequestPermissionsResult, so the pending pair must stay set until then.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Type 3 becomes sound type 4, the value setAsSound and getSoundTypeName use for alarms.
        // Any other type does nothing but still clears the pending pair.
        switch(type) {
            case 1:
                this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Pushes a freshly loaded or expanded playlist into the service. If the service holds a
     * playlist that is neither identical to the activity's list nor the same list as newPlaylist,
     * the service is left alone. Otherwise its current track is carried over by index, then by
     * item, then by uri, and its player state is copied. This way a reload keeps the playing
     * position in the list. With no service playlist, newPlaylist is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.prepare();
                // Reached only when the lists differ in content. For identical lists only the
                // player state is copied.
                if(!current.isIdentical(this.playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // The stored index is trusted only while it still points at the item the
                    // service is actually playing. Otherwise the item is searched for in the new
                    // list, first as an object and then by uri, giving -1 if neither matches.
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            // Example: the old list was at index 3, but the service now plays item
                            // X, which sits at 5 in the new list, so index becomes 5. If X is not
                            // in the list as an object but its uri is at 2, index becomes 2.
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new list, leaves newPlaylist's
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service had a list, so the new list
                // reports the same state as the playback it takes over.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no list, so newPlaylist is handed over directly
            // and startIndex goes back to 0 in every case.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                // Created with an empty text and LENGTH_SHORT. Later calls only change its text
                // and show it again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks first, then opens the system write-settings screen for this package with request code
     * 50. onActivityResult continues with the storage permission once Settings.System.canWrite
     * holds.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRequestType = type;
        this.pendingRequestIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Same button mapping as the storage rationale: -1 opens the write-settings screen
                // and keeps the pending pair, while -2 or any other value clears it.
                switch(which) {
                    case -2:
                        Audio543596.this.pendingRequestType = -1;
                        Audio543596.this.pendingRequestIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                        Audio543596.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio543596.this.pendingRequestType = -1;
                        Audio543596.this.pendingRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio543596.this.pendingRequestType = -1;
                Audio543596.this.pendingRequestIndex = -1;
            }
        });
    }

    /**
     * The same lazy lookup and cache as the other text setters. A layout without the view makes
     * the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * -1 means: take the accent from the toolbar theme's text color. If the theme has no
     * toolbar_theme, accentColor keeps its previous value. Opaque white is also -1 as an ARGB int
     * and takes the same branch. secondaryColor, used for the shuffle and repeat indicators,
     * starts as the accent and becomes the theme's secondary text color when a toolbar theme
     * exists.
     */
    private void applyAccentColor(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                // The themed context's text color becomes both the working value and the stored
                // accent.
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // Play, pause, previous, next and the title and time texts take the accent. The shuffle
        // and repeat indicators take the secondary color until their own update methods tint them
        // again.
        ImageView playView = this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView currentView = this.findViewById(R.id.time_current);
        if(currentView != null) {
            currentView.setTextColor(this.accentColor);
        }

        ImageView prevView = this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = this.findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * soundType is 1 for ringtone, 2 for notification and 4 for alarm. The checks run in order:
     * external storage mounted, playlist present, index valid, item not a live stream, and a phone
     * radio for ringtones. Each failure shows a long toast and stops. The work itself is sent to
     * SetRingtoneService with the item, the asset folder and the type.
     */
    private void setAsSound(int index, int soundType) {
        if(isStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item;
                // An index outside the playlist gives a null item, which leads to the
                // could-not-get-item toast below.
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // AudioItem is a Parcelable, as its use with putParcelable in
                    // onSaveInstanceState shows, so it can travel as an extra to the service.
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The same lazy lookup as the other setters. The blink timer and the progress loop reuse this
     * cached view once it is set.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * The local index moves even when nothing plays. Playback also needs an adapter item at index
     * and a service. When not yet bound, the start intent is reused to bind, and the controls
     * refresh in onServiceConnected. Clearing trackTitleView makes the next title update look the
     * view up again.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            // The service always receives this screen's playlist before the play intent, replacing
            // whatever it held, with startIndex 0 and autoplay off.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            // startService delivers the play request even before a binding exists. The same intent
            // is then used to bind, so the controls catch up in onServiceConnected.
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlaybackUi();
        }
    }

    /**
     * statusText is kept even when there is no view, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Only 1, 2 and 4 are valid. Any other value throws IllegalArgumentException, including when
     * called from the toast paths in setAsSound.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if(soundType != RingtoneManager.TYPE_ALARM) {
            switch(soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * "Audio" lower-cased plus the suffix gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist description (name, modes, owner) and sends the resource arrays for
     * the manager service to fill it. The description is set on the manager before startService.
     * SAVE_AFTER_EXPANDING writes the result to the same json file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio543596_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key as the list built directly in onCreate, so both builds describe one
        // playlist.
        expander.key = "Audio543596/playlist_107";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio543596_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543596_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543596_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543596_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543596_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543596_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The animation runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR
        // broadcast with ERROR_EXPANDING, or until onStop stops it.
        this.startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter only once, restores the saved scroll
     * row, then uses up any pending auto-play. It runs whenever a playlist becomes available: from
     * onCreate for a fixed list, and from the manager receiver after a load or expansion.
     */
    private void setupAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio543596));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so playback already running is never interrupted. autoPlayTrack is used up
            // even when nothing starts.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no pending auto-start there is nothing to do, and returning here leaves
                // autoStartPending as it is.
                if (!this.autoStartPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch has started or skipped playback, so the plain auto-start
            // request is used up as well.
            this.autoStartPending = false;
        }
    }

    /**
     * Used when the service reports Stopped. It zeroes the seek bar and the elapsed text and
     * leaves the total time as it was.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * A named file, shared with any code that opens the same name, unlike the activity's own
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE. The shuffle and repeat modes live in this shared file.
        return this.getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
    }

    /**
     * The stored preference wins. loadRepeatPref returns null only when getSharedPreferences does,
     * so the playlist and service fallbacks apply only then. An unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatPref();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored "PLAYLIST_MODE" first, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShufflePref();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Starts toggling the elapsed-time view. It is called when the service is paused on this
     * playlist and is undone by resetBlink.
     */
    private void startBlink() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Reads REPEAT_MODE by enum name with OFF as the default, so a fresh install reports OFF.
     * setRepeatMode writes the same key.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads PLAYLIST_MODE by enum name with SEQUENTIAL as the default. setShuffleMode writes the
     * same key.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the position that saveScrollPosition stored, or 0 when none was saved.
     */
    private void restoreScrollPosition() {
        // getPreferences(0) is this activity's own private file, the one saveScrollPosition
        // writes.
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * -1 means no row is fully visible and is stored as 0. The list position, player state and
     * current track go to the activity's own preference file, not to getPrefs.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // Example: rows 0 and 1 are scrolled partly out of view and row 2 is the first whole
            // one, so 2 is stored and the list reopens at row 2.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Both modes are read again through the getters that check the stored preference first, then
     * both icons are repainted.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Most paths use this to decide whether the service's state belongs on this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only phone type 0
     * (PHONE_TYPE_NONE) reports none, which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED. Any other state, including read-only
     * mounts, counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves backgroundColor and the control bar unchanged. The accent is
     * applied in every case.
     */
    @Override
    protected final void applyColors(int background, int accent) {
        if(background != -1) {
            this.backgroundColor = background;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }

        this.applyAccentColor(accent);
    }

    /**
     * Group ids select the action and item ids carry the playlist position: 6 is track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same numbers,
     * so both must change together. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A position whose item is null still gets the sound and share entries, but no track-info
        // entry, and the header falls back to the generic title.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio, matching the check in
            // setAsSound.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareContextAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        // The same path as context groups 14 and 15: playTrack, then a Play event.
        this.playTrack(position);
        eventName();
        this.getString(R.string.Audio543596_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543596");
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio543596_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adManager.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The base class loads its ads first, then the banner goes into contentAdLayout. onCreate also
     * loads that banner directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If the grant now holds, the saved
        // type and index go on to requestWriteStoragePermission. Otherwise they are dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    this.requestWriteStoragePermission(this.pendingRequestType, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts at the local playlist's current index, or at 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play needs a connected service. Before onServiceConnected the tap does nothing.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getString(R.string.Audio543596_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543596");
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    // Pause and stop go to the service whatever playlist it plays, unlike previous
                    // and next below.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service is on another playlist, previous and next only move the local
                // cursor and redraw. Nothing starts playing.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toggle reads the mode through getShuffleMode, which checks the stored
                // preference first, so a tap flips the mode the icon shows.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no playlist position, so it goes to the base class.
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 4 and 6 match the entries onCreateItemContextMenu adds. Groups 11 to 19
        // cover play-after-download, download, cancel, play, pause, stop, restart and delete. Any
        // other group goes to the base class.
        int groupId = menuItem.getGroupId();
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    this.pendingItem = selected;
                    // showDialog(3) leads to onPrepareDialog, which starts the lookup for
                    // pendingItem.
                    this.showDialog(3);
                }
            }
            return true;
        }

        AudioItem selected;
        Intent intent;
        switch(groupId) {
            case 1:
                if(this.ringtoneAllowed) {
                    // Without write-settings access, the Settings screen comes first. Its result
                    // continues with the storage permission in onActivityResult.
                    if(this.canWriteSettings()) {
                        this.requestWriteStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestWriteStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestWriteStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if(this.shareContextAllowed) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            String label = this.buildTrackLabel(selected);
                            String text = label.length() == 0
                                    ? this.getString(R.string.listening_to, LabelResolver.getLabel(this, this.selectedIndex)) : label;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    selected = this.playlist.getItem(itemId);
                    // Only downloadable, non-live items are downloaded and then played. Anything
                    // else is silently ignored, although the group still reports handled.
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent here gets its own request code from IdGenerator.
                        // PendingIntents are matched on action, data, component and request code
                        // but not on extras, so with flags 0 a reused code would return an earlier
                        // intent still carrying its old track index.
                        int requestCode = IdGenerator.next();
                        Playlist list = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if(list != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543596_PlaylistManager.getKeyPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio543596_PlaylistManager.createLoadIntent(this, "Audio543596_playlist.json");
                        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(service != null) {
                            if(this.audioCacheService != null) {
                                // The play PendingIntent goes along with the download request.
                                // Without a bound cache service, the same request is sent as a
                                // DOWNLOAD intent with AUTOPLAY set.
                                this.audioCacheService.download(selected.uri, false, true, service);
                            } else {
                                intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", service);
                                this.startService(intent);
                            }

                            eventName();
                            this.getString(R.string.Audio543596_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543596");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    selected = this.playlist.getItem(itemId);
                    // Live streams and items that cannot be cached are never queued for download.
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if(this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            // With a bound service the uri is queued directly instead of through
                            // an intent.
                            this.audioCacheService.enqueueDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service. Without one the entry does nothing.
                if(this.playlist != null && this.audioCacheService != null) {
                    selected = this.playlist.getItem(itemId);
                    if(selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Both groups play the chosen row through playTrack, whatever the service is currently
            // playing.
            case 15:
                this.playTrack(itemId);
                eventName();
                this.getString(R.string.Audio543596_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543596");
                break;
            case 16:
                // Pause (16) and stop (17) act only when the item is the current track of the
                // playlist the service is playing. Any other position is ignored but still counts
                // as handled.
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // When the item is the one playing, playback also seeks to 0. Otherwise only
                    // the stored playback position is reset. The list is redrawn only when
                    // something changed.
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    selected = this.playlist.getItem(itemId);
                    if(selected != null) {
                        if(this.audioCacheService == null) {
                            // Deletion goes through an intent when the cache service is not bound,
                            // the same fallback the download groups use.
                            intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selected.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group handled above reports true, even when its conditions left nothing to do.
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The receivers that onStart registers go through this local manager, so only in-process
        // broadcasts reach them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio543596_activity_title);
        // The control bar starts as a ViewStub and is inflated with the music_controls layout
        // here, before any control is looked up.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id. applyThemeColors
            // looks that root up as R.id.music_controls.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the inflated layout provides it.
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is set up before any playlist exists, so setupAdapter can later attach the
        // adapter to a ready view.
        this.recyclerView = this.findViewById(R.id.recycler);
        // The layout must contain R.id.recycler. It is used here and later without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if(savedState != null) {
            // restoringTrackInfo is true when the info dialog was open or a lookup was in
            // progress. In either case the saved playlist is loaded with a maximum age of 0
            // instead of a day.
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The last failed stream uri is restored so a recreated screen does not query that
            // stream again.
            this.lastInvalidHtml = savedState.getString("LastBad7Html");
            this.pendingItem = savedState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            // A saved title is put back at once, before the service reconnects and can supply its
            // own.
            this.statusText = savedState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These flags are restored so the menu and the refresh indicator match the previous
            // instance, even while the manager is still busy.
            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = this.getIntent();
        if(launchIntent != null && savedState == null) {
            // AutoPlayTrack is read only on a fresh start. After recreation autoPlayTrack stays
            // -1, so playback is not started a second time.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // onCreate never requests a plain auto-start. Only an AutoPlayTrack index can start
        // playback from here.
        this.autoStartPending = false;
        // While the playlist manager is already loading or expanding, no new request is sent. Its
        // result arrives through PlaylistManagerReceiver, which onStart registers.
        if(!Audio543596_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio543596_track_types, R.array.Audio543596_track_files);
            // An expandable playlist comes back from the manager service later, so no adapter is
            // set up here. A non-expandable one is built from the resource arrays and shown at
            // once.
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), sent as the maximum age of the
                // saved playlist file.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio543596/playlist_107";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio543596_track_files, R.array.Audio543596_track_titles, R.array.Audio543596_track_descriptions, R.array.Audio543596_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = this.getShuffleMode();
                filled.repeatMode = this.getRepeatMode();
                filled.ownerClassName = this.getClass().getName();
                // The list is built synchronously here, so setupAdapter runs before the service
                // connects. Any auto-play then waits for onServiceConnected.
                this.playlist = filled.build();
                this.setupAdapter();
            }
        } else {
            // After recreation these flags come from the saved state instead.
            if(savedState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio543596_track_types, R.array.Audio543596_track_files);
            }

            // If the manager is expanding, the refresh animation starts, or is deferred until the
            // menu exists.
            if(Audio543596_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen
        // is in front.
        this.setVolumeControlStream(3);
        // The banner loads in onCreate as well as in loadAds.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // Runs last so every control is already inflated. -1 asks applyAccentColor to take the
        // color from the toolbar theme.
        this.applyAccentColor(-1);
    }

    /**
     * Activity-managed dialogs are created once per id and reused until removeDialog drops them.
     * Dialog 3 is removed on every exit, so each lookup gets a fresh progress dialog, while
     * onPrepareDialog fills dialog 2 each time it shows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // A fresh view replaces trackInfoView whenever dialog 2 is created.
                // onPrepareDialog and onSaveInstanceState look their children up in it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The button and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // reading the dialog's scroll offset.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio543596.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio543596.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // The progress dialog is indeterminate and has no buttons. Back or an outside
                // touch reaches the cancel listener below.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running lookup. With no task
                        // running there is nothing to undo.
                        if(Audio543596.this.infoTask != null) {
                            Audio543596.this.infoTask.cancel(true);
                            Audio543596.this.infoTask = null;
                            Audio543596.this.pendingItem = null;
                            Audio543596.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS.
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without an expandable playlist the refresh item is removed and refreshMenuItem stays
        // null, so the animation calls change nothing.
        if(this.needRefreshAction) {
            // The item is kept so the animation methods can expand and collapse it later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback no longer posts dialogs for this
        // activity.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        // blinker is set in the constructor and never reassigned, so it is present here.
        this.blinker.stop();
        // The service reference is dropped only here. onStop unbinds but keeps it.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This screen always answers this item with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so setupAdapter can
                // restore it.
                this.saveScrollPosition();
                this.expandPlaylist();
                eventName();
                this.getString(R.string.Audio543596_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543596");
                // Two Refresh events are sent, one labelled with this screen and one without a
                // label.
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only with a playlist. Otherwise the base class
                // also receives them.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text comes first, plus the uri for remote items.
                // Without a prepared service, the label of the local current track is used.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Example: a current item titled "Song" with artist "Band" gives the
                    // listening_to text around "Song (Band)".
                    text = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, LabelResolver.getLabel(this, this.selectedIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop asks the service to stop whatever it plays and always counts as handled.
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so setupAdapter can restore it later.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each section (artist, album, year, stream info, description) is shown only when its
            // text is non-empty. Otherwise its heading, line and text are GONE (8).
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the saved offset is applied after layout, when the scroll
                            // view knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio543596.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The return after scheduling the scroll means the saved offset is applied
                        // only when a description exists. Without one the dialog keeps the scroll
                        // view's own position.
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if(id == 3) {
            // Dialog 3 drives the track-info lookup. It starts a background task for pendingItem,
            // and the task's callback ends in showTrackInfo, which closes this dialog and opens
            // dialog 2. Every exit either leaves a task running or posts removeDialog(3), so the
            // progress dialog is not left open with no work behind it.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A live stream whose uri last returned no metadata is not queried again. The
                    // dialog opens at once with empty metadata.
                    if(this.isNewHtml(item.uri)) {
                        // Set again so the saved state still names this item while the fetch runs.
                        this.pendingItem = item;
                        // A failed lookup records this uri in lastInvalidHtml. It is saved as
                        // "LastBad7Html" and survives recreation.
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio543596TrackInfoDownloadListener(this, item));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                this.pendingItem = item;
                // File and asset reads share one callback type, which fills the fields from
                // TrackMetadata rather than from stream status.
                MetadataCallback fileCallback = new Audio543596TrackInfoMetadataCallback(this, item);
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    this.infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // An empty or null folder means the uri is a path at the assets root.
                        // Otherwise folder "music" and uri "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // AssetManager.openFd opens only assets stored uncompressed. Any other
                        // asset throws here, and only the item's title and description are shown.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Audio543596TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other item, neither live nor an asset, is read by its uri through
                // StreamInfoTask.
                StreamInfoTask fileTask = new StreamInfoTask(fileCallback);
                this.infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // Reached when no item is pending, for example after recreation without a saved
            // "GettingTrackInfo".
            if(this.handler != null) {
                this.handler.post(new Audio543596TrackInfoUnavailableRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu item matching each mode. The modes come from the getters that read the
     * stored preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // OFF, and any mode not listed below, checks repeat_mode_off.
                int checkedId = R.id.repeat_mode_off;
                switch(mode) {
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
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the types from requestWriteStoragePermission. The index comes from
        // pendingRequestIndex because the result carries none. An empty result (an interrupted
        // request) or a denial does nothing, and the pending pair is cleared on every path.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Unknown codes go to the base class, and the pending pair is still cleared after
                // the switch.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed. EXPANDED expands again, SAVED reloads with a
        // 24-hour maximum age, and any other status does nothing.
        if(this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio543596_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            // Saved only while a lookup is pending. onCreate treats its presence as a track-info
            // restore and then loads the playlist with a maximum age of 0.
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The offset is read only while the info dialog is open. Otherwise the last known value is
        // saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // StatusText lets onCreate put the title back before the service reconnects.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bindService before the first connection arrives.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected arrives later
            // on the main thread.
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created once per start and removed in onStop, so broadcasts reach the
        // screen only while it is started.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio543596.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio543596.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio543596.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs with whatever service reference an earlier start left behind. onServiceConnected
        // rebuilds the controls again once the new binding arrives.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(this.playlistExpandable && !Audio543596_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so lookups after a restart find the current ones.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts for this screen's playlist file. A load or an expansion
     * replaces the playlist and syncs the service, a failed load starts an expansion, and an
     * expansion error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // This check runs against the playlist held before the loaded one replaces it. The
                // new list is attached to the service only if the service had no playlist or was
                // already on this one. Moving the check below the assignment would compare the
                // service against the new list instead.
                if(Audio543596.this.audioService == null
                        || Audio543596.this.audioService.getPlaylist() != null && !Audio543596.this.audioService.getPlaylist().isSamePlaylist(Audio543596.this.playlist)) {
                    attachToService = false;
                }

                // The modes are read before the playlist changes, so the stored preference, or
                // failing that the old list, decides them rather than the loaded file.
                Playlist.RepeatMode repeatMode = Audio543596.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio543596.this.getShuffleMode();
                Playlist loaded = Audio543596_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio543596.this.playlist = loaded;
                    Audio543596.this.playlist.repeatMode = repeatMode;
                    Audio543596.this.playlist.shuffleMode = shuffleMode;
                    // The sync runs before setupAdapter, so any auto-play started there sees the
                    // service already holding the new list.
                    Audio543596.this.syncServicePlaylist(Audio543596.this.playlist);
                    Audio543596.this.setupAdapter();
                    Audio543596.this.updateModeIndicators();
                    // A loaded list is saved again right away. The expanded branch does not save,
                    // since expandPlaylist already asks for SAVE_AFTER_EXPANDING.
                    Audio543596.this.savePlaylist();
                    if(attachToService) {
                        Audio543596.this.audioService.setPlaylist(Audio543596.this.playlist);
                        Audio543596.this.audioService.startIndex = 0;
                    }

                    // The controls are refreshed against the new list, and blinking resumes if the
                    // service is paused on it.
                    Audio543596.this.updatePlaybackUi();
                    if(Audio543596.this.audioService != null && Audio543596.this.isPlayingThisPlaylist()
                            && Audio543596.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio543596.this.startBlink();
                    }
                }
                return;
            }

            if("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                Audio543596.this.expandPlaylist();
                return;
            }

            if("com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                // As with a loaded list, the service is compared with the playlist held before the
                // expanded one replaces it. That decides whether the expanded list is handed to
                // the service below.
                if(Audio543596.this.audioService == null
                        || Audio543596.this.audioService.getPlaylist() != null && !Audio543596.this.audioService.getPlaylist().isSamePlaylist(Audio543596.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio543596.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio543596.this.getShuffleMode();
                Playlist expanded = Audio543596_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Audio543596.this.playlist = expanded;
                    Audio543596.this.playlist.repeatMode = repeatMode;
                    Audio543596.this.playlist.shuffleMode = shuffleMode;
                    Audio543596.this.syncServicePlaylist(Audio543596.this.playlist);
                    Audio543596.this.setupAdapter();
                    Audio543596.this.updateModeIndicators();
                    if(attachToService) {
                        Audio543596.this.audioService.setPlaylist(Audio543596.this.playlist);
                        Audio543596.this.audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no expanded playlist came back.
                Audio543596.this.stopRefreshAnimation();
                return;
            }

            // PLAYLIST_SAVED leads to no action. Only ERROR reaches the status switch.
            if(!"com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app984435.Audio543596.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the
                // screen: it stops the refresh animation that expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio543596.this.stopRefreshAnimation();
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

    /**
     * Registered in onStart for the service's state, position, now-playing, track and error
     * broadcasts, and removed in onStop. It keeps the controls and rows in step with playback of
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another playlist's player state never appears here.
            if(!Audio543596.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the broadcast must carry a
                // PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the pause button and zeroes the progress before a
                        // duration is known, and it stops any blink from an earlier pause.
                        if (Audio543596.this.audioService != null) {
                            Audio543596.this.setTrackTitle(Audio543596.this.audioService.getNowPlayingText());
                        }

                        Audio543596.this.updatePlayPauseButtons(true);
                        Audio543596.this.resetBlink();
                        if(Audio543596.this.seekBar != null) {
                            Audio543596.this.seekBar.setProgress(0);
                        }

                        Audio543596.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped zeroes the bar and the elapsed text, shows play and stops the
                        // blink.
                        Audio543596.this.resetProgress();
                        Audio543596.this.updatePlayPauseButtons(false);
                        Audio543596.this.resetBlink();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text.
                        if(Audio543596.this.statusText != null && !Audio543596.this.statusText.equals(Audio543596.this.getString(R.string.no_track))) {
                            Audio543596.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the whole control bar, which also restarts the
                        // once-a-second progress loop.
                        Audio543596.this.updatePlaybackUi();
                        Audio543596.this.updatePlayPauseButtons(true);
                        Audio543596.this.resetBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the elapsed time.
                        Audio543596.this.updatePlayPauseButtons(false);
                        Audio543596.this.startBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so its rows match the new state.
                RecyclerView.Adapter adapter = Audio543596.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio543596.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    Audio543596.this.seekBar.setProgress(position);
                    Audio543596.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    // While stopped, a non-empty now-playing text is replaced by "" unless the
                    // title shows the no-track text. An empty or missing text always becomes the
                    // no-track text.
                    if(Audio543596.this.audioService != null && Audio543596.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio543596.this.statusText != null
                            && !Audio543596.this.statusText.equals(Audio543596.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio543596.this.getString(R.string.no_track);
                }

                Audio543596.this.setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED leaves the screen unchanged. An ERROR message replaces the title text,
            // and a missing message leaves the title as it was.
            if(!"com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio543596.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback state. It
     * returns Boolean true when any entry changed. It runs in the background, reads the activity's
     * fields directly, and activity must be set before execute. Cancellation is checked once per
     * item.
     */
    final class CacheRefreshTask
            extends AsyncTask {
        Audio543596 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = this.activity.playlist;
            boolean changed = false;
            if (list != null && this.activity.audioCacheService != null) {
                // The settings are read once per run, so a change made during the run applies only
                // to the next one.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistIsPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for "nothing from this playlist is playing", so
                    // isCurrent stays false for every item.
                    AudioItem currentItem = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // The downloaded flag is dropped when caching is off or the cached
                                // file is gone.
                                if (!(cachingEnabled && this.activity.isCachedFileValid(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.audioCacheService
                                            .setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are queued again only with auto-download on, and
                            // never for live streams or items that cannot be cached.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrent)) {
                                // A PLAYING or STREAMING mark on any item other than the one
                                // actually playing becomes STOPPED. Example: item 2 is still
                                // marked PLAYING while the service plays item 4, so item 2 becomes
                                // STOPPED.
                                this.activity.audioCacheService
                                        .setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The playing item's state is then written from the service: STREAMING or
                        // PLAYING while it plays, PAUSED while it is paused.
                        if (playlistIsPlaying && isCurrent) {
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current item that is neither playing nor paused keeps whatever
                                // state it has.
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are reconciled. Playback
                    // states stay as they are.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (!this.activity.audioCacheService.hasItem(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (cachingEnabled && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                continue;
                            }
                            this.activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cachingEnabled && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                this.activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                this.activity.audioCacheService
                                        .setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // The result is autoboxed to Boolean. It is true when at least one flag or status was
            // written, and queueing a download alone does not count.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground. It is never null, since doInBackground always
            // returns a boolean.
            Boolean changed = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as drawn.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
