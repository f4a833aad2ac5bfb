/*
 * Runs one audio playlist screen: it loads or builds the playlist through a manager service, shows
 * it in a RecyclerView, and drives an AudioService for playback and an AudioCacheService for
 * downloads. onStart binds both services and registers local broadcast receivers; onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Playback state comes in through
 * onServiceConnected and AudioServiceReceiver broadcasts and reaches the controls through
 * updatePlaybackUi. User actions go out as intents started on the service. Track info uses managed
 * dialogs 3 (progress) and 2 (result), with pendingItem and trackInfoTask carrying a fetch between
 * them.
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

import java.io.File;
import java.io.IOException;

public class Audio543563
        extends MivorioActivity
        implements View.OnClickListener,
                        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one gate; shouldShowAds asks it with the fixed placement
     * name "none" each time.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    /**
     * Stays -1 in this class. It is only passed to LabelResolver.getLabel to build the fallback
     * share label when no track description is available.
     */
    int currentIndex;
    /**
     * Written by the live-stream fetch listener's error path and read by isNewInvalidPage. Because
     * it is volatile, a write from another thread is visible to the next read. It is saved under
     * LastBad7Html, so a URI that failed once keeps being skipped after recreation.
     */
    volatile String lastBadHtml;
    /**
     * Vertical offset of the track info dialog's ScrollView. Result paths reset it to 0 for each
     * new track, onSaveInstanceState refreshes it from the live dialog, and onPrepareDialog
     * scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Last background applied by applyColors; a request with -1 leaves it unchanged.
     */
    private int backgroundColor;
    /**
     * Copy of the text last passed to setTrackTitle. updatePlaybackUi and the service receiver
     * compare it with the no-track placeholder to decide whether to overwrite the title. It is
     * saved as StatusText.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and nulled only in onDestroy, so it can outlive the binding after
     * onStop. Each use checks it for null, either directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set once the cache connection arrives; cleared on disconnect or when onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives. Without it, downloads and deletes go to
     * AudioCacheService as DOWNLOAD or DELETE intents. Cancelling a download and resetting another
     * track's position only work while it is bound.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop. While it runs, it reads this activity's
     * fields through its owner field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, created in onCreateDialog; null until that dialog has been built
     * once.
     */
    private View trackInfoView;
    /**
     * The running track info fetch. It is non-null only from the moment onPrepareDialog starts a
     * fetch for dialog 3 until the result, error or cancel path clears it. onDestroy and the
     * progress dialog's cancel handler stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) and tells
     * onPrepareDialog what to fetch. It is saved as GettingTrackInfo, so a recreated progress
     * dialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * These six strings are the text of dialog 2. Result paths write them and onPrepareDialog
     * reads them. All six are saved and restored with the instance state, so a recreated dialog
     * shows the same content without a new fetch.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onCreate loads or builds the list, whether onStop saves it and whether onRestart
     * refreshes it. Saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service exist. updateList and
     * onServiceConnected each use it up, whichever sees both first; onCreate resets it to false.
     */
    private boolean shouldAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, kept only when needsRefresh is set. When it is null,
     * starting or stopping the animation only changes the refreshing flag.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh animation should be running. It survives recreation as
     * StartProgressWhenActionReady, so a refresh that outlives the menu restarts its animation in
     * onCreateOptionsMenu.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps its refresh item. It follows playlistExpandable, except after
     * recreation, where the saved NeedRefreshAction value is kept.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 holds a result to show. Result paths set it, the dialog's OK button and
     * cancel clear it, and it is saved as ShowingTrackInfo. onPrepareDialog fills the dialog only
     * while it is set.
     */
    boolean trackInfoAvailable;
    /**
     * List shown by the adapter. After onServiceConnected it can be the very instance the service
     * holds, so index and mode changes made here also reach the service. Each loaded or expanded
     * list replaces it.
     */
    private Playlist playlist;
    private PendingAction currentTask;
    /**
     * Cached seek bar. updatePlaybackUi looks it up again on each call and onStop clears it, so
     * other code checks it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Context menu type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission answer. -1 in both means nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingPermissionIndex;
    /**
     * Read from PodcastPreferences on each onStart; STREAM until then.
     */
    private PlayerType playerType;
    /**
     * Single reused Toast for showToast, created on first use.
     */
    private Toast toast;
    /**
     * primaryColor tints the transport buttons, the times and the title; secondaryColor tints the
     * shuffle and repeat indicators while their mode is off. The constructor value lasts only
     * until applyThemeColors runs in onCreate.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is true while the audio connection is live. bindingRequested is true from the
     * bindService call until onStop unbinds. Together they keep onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound;
    private boolean bindingRequested;
    /**
     * Switches for the context menu's ringtone, notification, alarm and share entries;
     * shareMenuVisible decides whether the options menu keeps its share action. All start true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Visibility that the next blink tick applies to the elapsed-time view; it flips on every
     * tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so its posts run on the thread that built the activity.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 when no display was available.
     */
    private int displayRotation;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. -1
     * means none; updateList or onServiceConnected plays it once and resets it.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    /**
     * -1 in the index, permission, rotation and autoplay fields means none. The handler is bound
     * to the thread that constructs the activity.
     */
    public Audio543563() {
        currentIndex = -1;
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
        // STREAM is only the starting value; onStart replaces it with the stored preference.
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colors are replaced by applyThemeColors, which onCreate always calls.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindingRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            // Runs once bindService connects. The order matters: the UI refresh needs
            // audioService, the playlist handover must come before any autoplay, and the mode
            // icons are drawn last because getShuffleMode and getRepeatMode can fall back to the
            // service.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // If the reference yields null, audioService stays null and every step below that
                // needs it is skipped.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                // Marks the connection live, so onStop unbinds it and onStart doesn't bind again.
                serviceBound = true;
                updatePlaybackUi();

                // A service already paused on this playlist makes the elapsed time blink right
                // away, as a Paused STATE_CHANGED broadcast would.
                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        AudioService.PlaybackState currentState = audioService.getState();
                        if (currentState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                if (playlist != null) {
                    if (audioService != null) {
                        // The service may already hold a list from an earlier session, so that
                        // list is inspected before anything is handed over.
                        Playlist oldList = audioService.getPlaylist();

                        // A non-empty service list that doesn't match this one is kept. The
                        // service goes on with its own list, and only playTrack below hands it
                        // this activity's list.
                        if (oldList != null && oldList.size() != 0) {
                            if (playlist.isSamePlaylist(oldList)) {
                                // Adopting the service's instance means both sides share one
                                // current index and one shuffle order from here on. The adapter is
                                // pointed at the same object.
                                playlist = oldList;
                                // Every handover in this class resets startIndex to 0 and turns
                                // autoplay off along with the list change.
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                // The adapter is still null when no list has arrived yet; the next
                                // updateList then attaches the shared instance.
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(oldList);
                                }
                            }
                        } else {
                            // A service with no list, or an empty one, is given this activity's
                            // playlist so the controls have something to act on.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }

                        // A track index from the launching intent wins over plain autoplay. Both
                        // flags are cleared so the request fires once, even though updateList
                        // checks them too.
                        if (autoPlayTrack >= 0) {
                            // When the adapter has that track, playTrack also hands this list to
                            // the service, replacing a list kept above.
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            shouldAutoPlay = false;
                        } else if (shouldAutoPlay) {
                            playTrack(0);
                            shouldAutoPlay = false;
                        }
                    }
                }

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                updateShuffleIcon(shuffleMode);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                updateRepeatIcon(repeatMode);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag drops and audioService is kept; onStop then skips unbinding a
                // connection that is already gone.
                serviceBound = false;
            }
        };

        // Every connection sets both index files: a shared one and one named after this activity.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;

                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Audio543563_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Any pending action tied to the cache service is dropped along with it.
                currentTask = null;
            }
        };

        // Each tick flips the elapsed-time view; blinkVisible holds the visibility to apply next.
        // stopBlinking forces the view visible again, so stopping never leaves the time hidden.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Ticks that come before setCurrentTimeText has looked up the view do nothing.
                if (currentTimeView != null) {
                    int visibility;

                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Reschedules itself every 1000 ms only while the service reports playing, so the loop
        // ends on pause or stop. updatePlaybackUi starts it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        // A position of -1 shows 0:00 instead of a formatted time.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            // A SeekBar clamps progress into its range, so -1 shows as an empty
                            // bar.
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Without a refresh menu item only the refreshing flag is set. onCreateOptionsMenu starts the
     * animation once the item exists, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private void startRefreshAnimation() {
        refreshing = refreshItem == null;
        if (!refreshing) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation doesn't start the
     * animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshing = false;
    }

    /**
     * Rebuilds every playback control from the service. The seek bar is looked up on every call
     * because onStop clears the field.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service holds a playlist matching this one. In
            // every other case the block at the end resets them to idle.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Before the service is prepared there is no duration, so only the bar is reset;
                // title and times keep their last values.
                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, so its progress values are positions
                    // in the same unit that getPosition reports and seekTo takes.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view isn't cached, there is no status,
                    // or the no-track placeholder shows, so an ERROR text stays in place.
                    // playTrack clears trackTitleView to force the rewrite.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Example: if statusText is the no-track placeholder, the service's
                        // now-playing text replaces it. If an error text shows and the title view
                        // is cached, the error stays.
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String elapsed = TimeFormatter.format(position);
                        setCurrentTimeText(elapsed);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total instead of a formatted time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop, which stops by itself once playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh. It reads audioService
                // when it fires, not when it is set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the progress loop also
                        // arrive here and must not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // No seek happens while the service plays another playlist,
                                    // but the time text still follows the thumb.
                                    audioService.seekTo(progress);
                                }

                                String progressString = TimeFormatter.format(progress);
                                setCurrentTimeText(progressString);
                            }
                        }
                    }
                });

                // isPlayingThisPlaylist returned true, so audioService isn't null here.
                updatePlayPauseButtons(audioService.isPlaying());
                // Skips the idle reset below.
                return;
            }

            // Idle state: disabled bar at zero, play button, 0:00 times, the no-track title and no
            // blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn to match the reset controls.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter, not the intent. The file name
     * must match the one used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.action.SAVE", null, this, Audio543563_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543563_playlist.json");
        // The setter runs before startService, so the list is in place when the SAVE intent is
        // handled.
        Audio543563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Does nothing until setCurrentTimeText has looked up the time view; without that view
        // there is nothing visible to restore.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist and year
     * "1999" give "Song (A, 1999)". A remote item then gets a space and its URI appended. Without
     * a title, the URI alone is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            // Without a title, album, artist and year are ignored.
            if (title == null || title.length() <= 0) {
                // The URI stands in for a missing title; an empty URI leaves the description
                // empty.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    description = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumInfo = album != null && album.length() > 0;
                boolean hasArtistInfo = artist != null && artist.length() > 0;
                boolean hasYearInfo = year != null && year.length() > 0;

                if (hasAlbumInfo || hasArtistInfo || hasYearInfo) {
                    String moreInfo = title + " (";
                    if (hasAlbumInfo) {
                        moreInfo = moreInfo + album;
                        // Parts after the first are joined with ", ". Example: album "A", artist
                        // "B" and year "1999" give "Song (A, B, 1999)"; artist "B" and year "1999"
                        // alone give "Song (B, 1999)".
                        if (hasArtistInfo) {
                            moreInfo = moreInfo + ", " + artist;
                        }

                        if (hasYearInfo) {
                            moreInfo = moreInfo + ", " + year;
                        }
                    } else if (hasArtistInfo) {
                        moreInfo = moreInfo + artist;
                        if (hasYearInfo) {
                            moreInfo = moreInfo + ", " + year;
                        }
                    } else if (hasYearInfo) {
                        moreInfo = moreInfo + year;
                    }

                    moreInfo = moreInfo + ")";
                    title = moreInfo;
                }

                if (item.isRemote()) {
                    // title is non-empty in this branch, so the space separator always goes before
                    // the URI.
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                description = title;
            }
        }

        // The description is always passed through the listening_to format; it is empty for a null
        // item or one with neither title nor URI.
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the manager to load the saved JSON. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand from the resources.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.action.LOAD", null, this, Audio543563_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543563_playlist.json");
        // The manager gets the limit in milliseconds. onCreate passes 0 or 24 hours, and onRestart
        // passes 24 hours.
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * End point of a track info fetch. trackInfoTask and pendingItem are cleared first, so the
     * progress dialog's cancel handler no longer acts and onSaveInstanceState stops saving the
     * item.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted to the handler created with the activity, so the dialog swap runs from that
            // thread's queue after the callback returns.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closing dialog 3 before opening dialog 2 replaces the progress dialog with
                    // the result.
                    removeDialog(3);
                    // On Android line.separator is "\n", so the title and Shoutcast lines are
                    // split by newlines.
                    String lineEnding = System.getProperty("line.separator");
                    String shoutcast;

                    // A failed fetch passes TrackMetadata2.empty(). That value and null both
                    // give only the item title and an empty Shoutcast section, which
                    // onPrepareDialog then hides.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and stream title "Song" give "Radio",
                            // two line separators, then "Song".
                            trackTitle = item.title + lineEnding + lineEnding + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        String status;
                        // Any status other than 0 counts as online.
                        if (metadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // Example: status online, 12 current and 10 unique listeners, peak 40, max
                        // 100 and bitrate 128 give five lines (status, listeners, peak, max,
                        // bitrate), each worded by its string resource.
                        shoutcast = status + lineEnding
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnding
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnding
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnding
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }

                    trackShoutcast = shoutcast;
                    // No artist, album or year is shown from this path; empty strings hide those
                    // sections in onPrepareDialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Each new track opens its text at the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog, so onPrepareDialog fills the dialog instead of
                    // leaving it as it was.
                    trackInfoAvailable = true;
                    // Dialog 2 is filled by onPrepareDialog from the fields set above.
                    showDialog(2);

                    // The analytics label depends only on whether this URI is the one recorded in
                    // lastBadHtml.
                    String result = isNewInvalidPage(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", result);
                }
            });
        }
    }

    /**
     * The primary color marks an active mode and the secondary an inactive one. SHUFFLE keeps
     * whatever drawable the view already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Any other mode gets the sequential look. Its tint is applied here, and the
                    // method returns before the shared tint below.
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this activity's list and the service's list, then stores it. The
     * stored value is what getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only switching to SHUFFLE calls shuffle; switching to SEQUENTIAL only changes
                // the mode field.
                playlist.shuffle();
            }

            audioPlaylist = playlist;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            // The service's list is read after the local change, so when both are one instance the
            // mode set above is already on it.
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = false;
                if (audioPlaylist != null) {
                    // If the service's list already has this list's order, as when both name one
                    // object after onServiceConnected, a second shuffle would reorder the list
                    // just shuffled. Only a list in a different order is shuffled separately.
                    if (!servicePlaylist.hasSameOrder(audioPlaylist)) {
                        needsShuffle = true;
                    }
                } else {
                    // With no local list, the service's list is always shuffled on its own.
                    needsShuffle = true;
                }

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE; commit writes synchronously before the toast appears.
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable. The
     * tint follows the same active and inactive rule as the shuffle icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(accentColor);
                    color = primaryColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Any other mode gets the plain drawable and the off tint, then returns before
                    // the shared tint below.
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same steps as setShuffleMode: service, local list, icon, then REPEAT_MODE in the
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The service takes the mode through its setter, while the local list's field is set
            // directly.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by which.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        // Back or a touch outside goes to cancelListener instead of the button listener, so
        // callers reset their pending state in both.
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service
     * holds this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing true while the service holds another playlist still shows the play
        // button.
        boolean isStreaming = playing && isPlayingThisPlaylist();

        // Buttons are looked up once and cached; onCreate normally finds them first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isStreaming) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isStreaming) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the path the
     * cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, the last live-stream URI whose info
     * fetch failed.
     */
    private boolean isNewInvalidPage(String pageUrl) {
        // Example: with lastBadHtml "u1", the URI "u1" gives false and "u2" gives true. With
        // lastBadHtml null, every non-null URI gives true.
        boolean updateState = true;
        if (pageUrl == null || pageUrl.equals(lastBadHtml)) {
            updateState = false;
        }

        return updateState;
    }

    /**
     * type is the context menu group: 1 ringtone, 2 notification, 3 alarm. The pending pair is
     * stored because the rationale dialog and the permission request both answer later. Every exit
     * sets it back to -1.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        // If storage write access is already granted, the ringtone is set at once in the else
        // branch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true after an earlier denial where the user didn't ask never to
            // be asked again, so the reason is shown before asking a second time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The menu type doubles as the request code, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio543563.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No reason needs to be shown: the request goes out directly with the menu type as
                // request code, and onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu type 3 maps to ringtone type 4, which getRingtoneTypeName expects for alarms; 1
            // and 2 map to themselves.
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

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    // Hands the service's playlist state over to a freshly loaded copy of this playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index reconciliation is skipped when isIdentical reports the service's list as
                // this activity's own playlist. Callers assign the loaded list to the playlist
                // field first, so this compares against loadedPlaylist.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service list for some other playlist is left alone: the loaded copy is not
                    // handed over, and the service goes on with its own list.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while the item at that index is the one
                    // it is actually playing. Otherwise the playing item is looked up in the
                    // loaded copy, first as the same item and then by URI. With nothing playing
                    // the index is -1.
                    int committedIndex = servicePlaylist.getCurrentIndex();
                    if (committedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(committedIndex), audioService.getCurrentItem())) {
                        // Example: the service's index 3 holds item X while the service plays Y. Y
                        // sits at 5 in the loaded copy, so 5 becomes the copy's index. If Y isn't
                        // found as the same item, it is searched for by URI.
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            committedIndex = loadedPlaylist.indexOf(nowPlaying);
                            if (committedIndex == -1) {
                                committedIndex = loadedPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            committedIndex = -1;
                        }
                    }

                    // An index the loaded copy rejects, such as -1, leaves the copy's own current
                    // index as it is.
                    if (loadedPlaylist.isValidIndex(committedIndex)) {
                        loadedPlaylist.setCurrentIndex(committedIndex);
                    }
                }

                // Runs even when the index step was skipped, so the loaded copy always carries the
                // service's playing, paused or stopped state.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all; the loaded copy then becomes
            // the service's playlist.
            audioService.setPlaylist(loadedPlaylist);
            // startIndex goes back to 0 whenever the service receives a list.
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only change the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        // Looked up once and cached; a layout without the view leaves the text unset.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Used when WRITE_SETTINGS isn't granted. The pending pair outlives the trip to the system
     * settings screen and is read back in onActivityResult.
     */
    private void requestSettingsPermission(int type, int index) {
        // Stored before the dialog, because the answer comes through onActivityResult after the
        // system settings screen returns.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This is the action string of Settings.ACTION_MANAGE_WRITE_SETTINGS, the
                        // screen where the user grants WRITE_SETTINGS to a single app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens this app's own entry in the write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                        // Request code 50 must match the case in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * -1 means the primary color comes from the toolbar theme. Opaque white, also -1 as an ARGB
     * int, therefore can't be passed as an override.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            // A toolbar_theme of 0 means the attribute isn't set, and primaryColor keeps its
            // previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = overrideColor;
        }

        // The secondary color equals the primary unless the toolbar theme yields one derived from
        // it.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Each control is tinted only if the layout has it; missing ones are skipped.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Both indicators start with the off tint; updateShuffleIcon and updateRepeatIcon
            // switch to primaryColor for an active mode.
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * ringtoneType must be 1, 2 or 4, since getRingtoneTypeName throws for anything else. The
     * checks run in order: mounted storage, a playlist, a valid position, not a live stream, and
     * telephony for ringtones. SetRingtoneService does the work.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // A playlist that is still loading gives the no-playlist toast.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream is refused with a toast naming the sound type.
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int errorResId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the ringtone type go as extras. The
                        // outcome comes back as a RINGTONE_SET or ERROR broadcast, which
                        // SetRingtoneReceiver receives.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    // An out-of-range position, or a null item at that position, gives this toast.
                    int errorResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorResId = R.string.error_no_playlist;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName names the sound type in the message, and throws for any type
            // other than 1, 2 or 4.
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        // Looked up once and cached, so the blinker and stopBlinking use the same view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects the track, hands this activity's playlist to the service and starts playback.
     * Nothing is sent when there is no service or the adapter has no item at trackIndex.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves even when nothing is sent to the service below.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem nowPlaying = null;

        // recyclerView is assigned in onCreate and never cleared, so it isn't null-checked here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Playback starts only if the adapter yields a non-null item here.
            nowPlaying = adapter.getItem(trackIndex);
        }

        if (nowPlaying != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The action name comes from the service instance, and the intent targets its runtime
            // class, so the play request reaches the same service that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
            // Started as well as bound, so playback goes on after onStop unbinds.
            startService(intent);

            // Makes updatePlaybackUi rewrite the title for the new track.
            trackTitleView = null;
            // bindingRequested keeps onStart from binding a second time before the connection
            // arrives.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: the controls refresh now instead of waiting for a connection.
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a view, so later comparisons and the saved state see
        // the latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Any value other than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The expander template goes through the manager's static setter, and its key must match the
     * one in onCreate.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543563_PlaylistManager.class);

        // The template carries the key, the modes and the owner class; the manager adds tracks
        // from the resource arrays passed as extras below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio543563/playlist_76";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current modes go into the template, so the expanded list starts with them.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio543563_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543563_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543563_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543563_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543563_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543563_playlist.json");
        // Because the manager saves after expanding, the receiver's PLAYLIST_EXPANDED branch
        // doesn't call savePlaylist.
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped when PLAYLIST_EXPANDED arrives, or an ERROR with ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter only once, then uses up any pending
     * autoplay.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times: as the context and as the two listener
                // interfaces it implements.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543563);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row saved by saveListState, or 0 if none was saved.
            restoreListPosition();

            if (playlist != null && audioService != null) {
                // A pending autoplay never interrupts playback. It plays when the service is
                // stopped, or when it is paused on another playlist; either way the request is
                // used up.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: autoPlayTrack 2 with a stopped service plays track 2. If the
                    // service is paused on this same playlist or is playing anything, nothing
                    // plays, and the request is still dropped.
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (!samePlaylist) {
                            playTrack(autoPlayTrack);
                        }
                    }

                    autoPlayTrack = -1;
                } else {
                    if (shouldAutoPlay) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playTrack(0);
                        } else if (audioService.isPaused()) {
                            if (!samePlaylist) {
                                playTrack(0);
                            }
                        }
                    }
                }

                // Cleared only when a service exists; otherwise onServiceConnected handles the
                // request.
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getActivityPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored preference comes first. loadRepeatMode returns null only when there are no
     * preferences; then the playlist's mode is used, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // loadRepeatMode turns a missing key into OFF, so the fallbacks below apply only when
        // there are no preferences.
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored PLAYLIST_MODE (SEQUENTIAL when missing), then
        // the playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // A missing key reads as OFF, so the result is null only when there are no
            // preferences.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored name must be a RepeatMode constant, or valueOf throws
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The same rule applies to ShuffleMode names.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own file, separate from the named file that holds the
        // modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // scrollToPosition brings the saved row into view; it doesn't have to end up at
                // the top.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). The playlist's
     * playback state and current index are stored with it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Example: rows 4 to 9 visible with row 4 cut off gives 5. A single row taller than
            // the screen gives -1, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        // -1 is stored when no track is current.
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when this activity's playlist matches the service's, whether it plays, is paused or is
     * stopped. A true result implies audioService isn't null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        // Without a playlist or a service the answer is false, even if the service plays
        // something.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playing = true;
            }
        }

        return playing;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // WRITE_SETTINGS is checked at runtime only from API 23 (M); earlier versions always allow
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only a reported phone type of
        // NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state "mounted" counts; a read-only mount gives false.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the current one. The foreground is passed on, where -1 means
        // the theme color.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Items use the playlist position as their id and the action as their group: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected relies on both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                // A null item still gets the other entries under a generic header, but no track
                // info entry.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only where hasTelephony is true.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Read from the string-array resource on each call.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio543563_activity_title);
        // Logs a Play event labelled with this activity's name after the play request.
        Analytics.trackEvent("Audio", "Play", "Audio543563");
    }

    @Override
    protected final String getActivityTitle() {
        String title = getString(R.string.Audio543563_activity_title);
        return title;
    }

    @Override
    protected final boolean shouldShowAds() {
        boolean showAds = adHelper.isAllowed(this, "none");
        return showAds;
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the music_controls stub, the recycler and contentAdLayout, which
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // The superclass's ad loading runs first, then the banner goes into contentAdLayout.
        super.loadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // The result code isn't used; canWriteSettings decides. Once granted, the flow
                    // continues with the storage permission step for the same pending item.
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }

        // The superclass sees every result, including request code 50.
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Example: if next moved the local cursor to 3 while the service held another list,
            // play sends index 3 together with this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    // This activity's playlist goes to the service before playing. The index is
                    // the playlist's current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
                    // Sends PLAYER_TYPE 0, the same value onStart uses when binding.
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio543563_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543563");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever playlist it holds.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else {
                // prev and next go through the service only when it holds this playlist. Otherwise
                // they move this activity's cursor and redraw the list without playing.
                if (id != R.id.prev) {
                    if (id == R.id.next) {
                        // isPlayingThisPlaylist is true only with a service, so audioService isn't
                        // null here.
                        if (isPlayingThisPlaylist()) {
                            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        } else if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            int errorResId = R.string.error_no_playlist;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    } else if (id == R.id.indicator_shuffle) {
                        // Toggles between the two modes: only SEQUENTIAL turns shuffle on, and any
                        // other mode turns it off.
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                            String message = getString(R.string.audio_shuffle_is_on);
                            setShuffleMode(shuffleMode, message);
                        } else {
                            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                            String message = getString(R.string.audio_shuffle_is_off);
                            setShuffleMode(shuffleMode, message);
                        }
                    } else if (id == R.id.indicator_repeat) {
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                        switch (repeatMode) {
                            case OFF:
                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                String message = getString(R.string.repeating_current_song);
                                setRepeatMode(repeatMode, message);
                                break;
                            case ONE_TRACK:
                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                message = getString(R.string.repeating_all_songs);
                                setRepeatMode(repeatMode, message);
                                break;
                            case ALL_TRACKS:
                                repeatMode = Playlist.RepeatMode.OFF;
                                message = getString(R.string.repeat_is_off);
                                setRepeatMode(repeatMode, message);
                                break;
                        }
                    }
                } else if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int errorResId = R.string.error_no_playlist;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The item id is the playlist position; -1 goes to the superclass.
        if (itemId != -1) {
            // Set by the actions that start playback, so one Play event is logged after the
            // switch.
            boolean trackPlayEvent = false;

            // The group id selects the action; 11 to 19 are cache and playback actions on a single
            // track.
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 6: {
                    // The progress dialog opens only when the position yields an item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Dialog 3 shows progress, and its onPrepareDialog starts the fetch
                            // for pendingItem.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Types 1 to 3 first need WRITE_SETTINGS and then storage write access. Each
                // missing step is requested, and the flow resumes later with the same type and
                // position.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                // The share text is built from the item's title, album, artist and
                                // year, plus the URI for a remote item.
                                String message = describeTrack(item1);
                                if (message.length() == 0) {
                                    String trackName = LabelResolver.getLabel(this, currentIndex);
                                    message = getString(R.string.listening_to, trackName);
                                }

                                // ACTION_SEND with text/plain lets the user pick any app that
                                // accepts shared text.
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                int errorResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorResId = R.string.error_no_playlist;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only cacheable items that aren't live streams are downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras count as the same, and
                            // with flags 0 an existing one would come back with its old track
                            // index.
                            int uniqueId = IdGenerator.next();
                            // Everything the play intent needs travels as extras, because it fires
                            // later through a PendingIntent and not from this activity.
                            Playlist activePlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                            if (activePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", activePlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543563_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio543563_PlaylistManager.createLoadIntent(this, "Audio543563_playlist.json");
                            // The play intent carries a PendingIntent that reloads this playlist
                            // from its JSON file.
                            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Handed to the cache service as the intent to autoplay with. Without
                            // a bound cache service, the same request goes out as a DOWNLOAD
                            // intent with AUTOPLAY set.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);

                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                trackPlayEvent = true;
                            } else {
                                int errorResId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues a download without autoplay, either directly on the bound
                            // cache service or through a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it this action does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    // Both groups play the track at once and count as Play events.
                    playTrack(itemId);
                    trackPlayEvent = true;
                    break;
                case 16: {
                    // Pause and stop act only when the service holds this playlist and the item is
                    // its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        // Restart from zero: the current track is seeked to 0 and its cached
                        // resume position cleared. Any other track only has its cached position
                        // cleared, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            }

                            success = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            success = true;
                        }

                        if (success) {
                            // Rows are redrawn only when something was reset.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Without the bound service, the delete still happens through a DELETE
                            // intent.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Groups not listed here go to the superclass.
                    return super.onContextItemSelected(item);
            }

            if (trackPlayEvent) {
                getEventName();
                getString(R.string.Audio543563_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543563");
            }

            // Any listed group counts as handled, even when its checks stopped it from acting.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Several methods use recyclerView and layoutManager without null checks; both are set in this
     * method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543563_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub.
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            ViewStub controlsStub = musicStub;
            // inflate swaps the stub for the controls layout, so the findViewById calls below find
            // play, pause and the other controls.
            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All controls share this activity's onClick, which tells them apart by view id.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used right after without a null check.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView its own size doesn't depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasValidPlaylist = false;
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // The dialog text is restored here, before managed dialogs are restored, so
            // onPrepareDialog finds it.
            trackInfoAvailable = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info fetch was in progress at save time; the playlist itself isn't
            // part of the saved state.
            hasValidPlaylist = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title at once, before any service connection refreshes it.
                setTrackTitle(statusText);
            }

            // The refresh state restored here is applied when the options menu is created.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so recreation doesn't replay the autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = false;
        // With no manager job active, the playlist is loaded or built here. Otherwise no new job
        // is started and only the refresh state is restored.
        if (!Audio543563_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and track files arrays. An expandable list goes through
            // the manager's load and expand cycle.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543563_track_types, R.array.Audio543563_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                long maxAgeMillis = 0L;

                // The max age is 0 while the track info dialog shows or a fetch was pending, and
                // 86400000 ms (24 × 60 × 60 × 1000, 24 hours) otherwise.
                if (!trackInfoAvailable && !hasValidPlaylist) {
                    maxAgeMillis = 86400000L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that isn't expandable is built here from the resource arrays, without
                // the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio543563/playlist_76";
                builder = builder.addTracks(this, R.array.Audio543563_track_files, R.array.Audio543563_track_titles, R.array.Audio543563_track_descriptions, R.array.Audio543563_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // updateList runs at once, because no manager broadcast will deliver this list.
                updateList();
            }
        } else {
            // After recreation the saved flags are kept instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543563_track_types, R.array.Audio543563_track_files);
                needsRefresh = playlistExpandable;
            }

            boolean renewPlaylist = Audio543563_PlaylistManager.isExpanding(this);
            // A running expansion shows the refresh animation; the flag defers it if the menu
            // isn't built yet.
            if (renewPlaylist) {
                startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume while this
        // activity is in front.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // getRotation gives one of Surface's ROTATION_ constants.
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme. The tinted views exist by now because the
        // stub was inflated above.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info loads, and dialog 2 shows the
     * result. Both are managed dialogs, so onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                // Indeterminate, so it spins without progress values. Dialogs can be cancelled by
                // default, and cancelling this one stops the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled. removeDialog makes the next
                        // showDialog(3) build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                // Closing by button or by cancel clears trackInfoAvailable. That flag gates the
                // filling in onPrepareDialog and the max age chosen in onCreate.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        trackInfoAvailable = false;
                    }
                };

                // OK only clears the flag before the dialog closes.
                builder.setPositiveButton(android.R.string.ok, buttonListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoAvailable = false;
                    }
                };

                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items come from the menu resource; they are removed below when not
        // wanted.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // The share action always shows in the bar, with the share icon.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needsRefresh is set. A refresh that began before the
        // menu existed starts its animation here.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns what the superclass's createOptionsMenu gives for this inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption makes AsyncTask skip onPostExecute, so no result reaches an
        // activity that is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // pendingItem is cleared whether or not a task was running.
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        // Dropped last, after everything that might still read it has stopped.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningMessage = "";
                // The service's now-playing text is preferred unless it is the no-track
                // placeholder, and a remote item adds its URI. Without a current track, the
                // playlist's current item is described instead. An empty result falls back to the
                // LabelResolver label.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0) {
                        if (!trackName.equals(getString(R.string.no_track))) {
                            listeningMessage = getString(R.string.listening_to, trackName);
                        }
                    }

                    // Example: now-playing text "Song" for a remote item at URI u gives the
                    // listening_to text for "Song", a space, then u.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (listeningMessage.length() > 0) {
                                listeningMessage = listeningMessage + " ";
                            }

                            listeningMessage = listeningMessage + audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        // A playlist with no current track leaves the text empty, so the label
                        // fallback below is used.
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            String message = describeTrack(audioItem);
                            listeningMessage = message;
                        }
                    }
                }

                if (listeningMessage.length() == 0) {
                    String trackName = LabelResolver.getLabel(this, currentIndex);
                    listeningMessage = getString(R.string.listening_to, trackName);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listeningMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast saying there is no current track.
                String noCurrentTrack = getString(R.string.no_current_track);
                Toast.makeText(this, noCurrentTrack, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so it is restored when the expanded list
                // arrives through updateList.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio543563_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543563");
                // Two Refresh events are logged: one labelled with this activity's name and one
                // with no label.
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when there is a playlist; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and playback state are saved every time the activity leaves the
        // foreground.
        saveListState();
        // Cleared on each pause. onRetainCustomNonConfigurationInstance runs later when the
        // activity is recreated for a configuration change, and sets it again.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The superclass prepares the dialog first.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while trackInfoAvailable is set. Each section's heading, line and text
                // are hidden when its field is null or empty.
                if (trackInfoAvailable && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the no-title string.
                        String fullTitle = getString(R.string.track_has_no_title);
                        if (trackTitle != null) {
                            if (trackTitle.length() > 0) {
                                fullTitle = trackTitle;
                            }
                        }

                        titleText.setText(fullTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year and Shoutcast follow one pattern: heading, line and text
                    // are either all shown with the text set, or all hidden.
                    if (trackArtist != null) {
                        if (trackArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistText != null) {
                                artistText.setText(trackArtist);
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
                    if (trackAlbum != null) {
                        if (trackAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null) {
                                albumText.setText(trackAlbum);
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
                    if (trackYear != null) {
                        if (trackYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearText != null) {
                                yearText.setText(trackYear);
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
                    if (trackShoutcast != null) {
                        if (trackShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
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
                    // The description uses one combined check and, when shown, also restores the
                    // saved scroll offset.
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable setScrollPos = new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };

                                // Posted so the scroll runs after layout. Before layout the
                                // ScrollView has no content height, and the restored offset would
                                // be clamped to 0.
                                scrollView.post(setScrollPos);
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
                break;
            // Every showing of dialog 3 starts a fetch for pendingItem. That is why pendingItem is
            // saved with the instance state and cleared once the fetch ends.
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams use StreamInfoTask2, and only for a URI other than lastBadHtml.
                    // A URI already recorded there shows the dialog at once with empty metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewInvalidPage(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask2 task2 = new StreamInfoTask2(new Audio543563TrackDownloadListener(this, audioItem));

                            trackInfoTask = task2;
                            // The URI is the only parameter; results come back through the
                            // listener passed in above.
                            task2.execute(new String[]{audioItem.uri});
                        } else {
                            // TrackMetadata2.empty() takes the same branch as a failed fetch, so
                            // the dialog shows only title and description.
                            showTrackInfoDialog(audioItem, TrackMetadata2.empty());
                        }
                        break;
                    }

                    pendingItem = audioItem;
                    // Asset items and other non-stream items share this one callback.
                    MetadataCallback callbacks = new Audio543563TrackInfoCallback(this, audioItem);

                    // Asset items are read through a descriptor opened from the app's assets.
                    // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                    // empty folder uses the uri alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        trackInfoTask = task;

                        try {
                            String uri = audioItem.uri;
                            // The playlist may still be loading after recreation; the uri is then
                            // used alone.
                            String folder = playlist != null ? playlist.folder : null;
                            uri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws for a compressed asset as well as for a missing one;
                            // both cases land in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset ends the fetch at once. The dialog with title and
                            // description is posted, so it runs after this onPrepareDialog call
                            // returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio543563TrackInfoErrorTask(this, audioItem));
                            }
                        }
                        break;
                    }

                    // Any other item is fetched by its URI with StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(callbacks);
                    trackInfoTask = task;
                    // The URI is the only parameter; the result comes back through the same
                    // callback.
                    task.execute(new String[]{audioItem.uri});
                } else {
                    // With no pending item, the progress dialog is removed through the handler and
                    // the failure goes to analytics.
                    if (handler != null) {
                        handler.post(new Audio543563TrackInfoUnavailableTask(this));
                    }

                    String result = "Error (AudioItem null)";
                    Analytics.trackEvent("Audio", "Show Track Info", result);
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleMenuItem = shuffleMenu.findItem(itemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, and it counts as
                // denied. Codes 1 to 3 are menu types, mapped to ringtone types 1, 2 and 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionIndex was stored by setRingtoneWithPermission when the
                    // request was made.
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is reset for every request code, granted or not.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
        // a SAVED one reloads with the 24-hour max age.
        if (playlistExpandable) {
            AdManager.reset();
            // The manager's last recorded status decides what happens; any other status does
            // nothing.
            PlaylistStatus status = Audio543563_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is handing over to a new one for a configuration change;
        // onPause clears it again.
        retainingInstance = true;
        Object info = super.onRetainCustomNonConfigurationInstance();
        return info;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate. pendingItem is saved only while a fetch is in
        // progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // lastBadHtml is saved even when it is null, so a recreated activity starts with the same
        // value.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoAvailable);
        // The scroll offset is read from the live dialog and saved only while that dialog is
        // showing.
        if (trackInfoAvailable && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog text is saved even when no dialog is showing.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // These flags are saved so that onCreate can keep them instead of recomputing them while a
        // manager job runs.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start, so a changed preference takes effect when the user returns.
        PlayerType readPlayerType = PodcastPreferences.getPlayerType(this);
        playerType = readPlayerType;
        // Binds once per start. bindingRequested also covers a bind already issued by playTrack,
        // and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound) {
            if (!bindingRequested) {
                bindingRequested = true;
                String action = "com.mivorio.dev712412.app984435.audio.action.START";
                Intent intent = new Intent(action, null, this, AudioService.class);
                // PLAYER_TYPE 0 is the same value the play button sends.
                intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            // Bound on each start in which the cache connection isn't live.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and removed in onStop. The null checks keep a
        // second onStart from registering it twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects as well. The controls stay idle until
        // onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless a save is already running.
        if (playlistExpandable) {
            // isSavingOrExpanding covers expansion too, because expandPlaylist asks the manager to
            // save after expanding.
            boolean savedPlaylist = Audio543563_PlaylistManager.isSavingOrExpanding(this);
            if (!savedPlaylist) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // Cancelled so the background loop stops and onPostExecute doesn't redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds and resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            // Unregistered here, so no broadcast reaches this activity while it is stopped.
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

        // Cleared so the next refresh looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshing, so the next menu doesn't start the animation unless a new
        // expansion does.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither outcome
     * changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getAction();

            if (!"com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(status)) {
                if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(status)) {
                }
            }
        }
    }

    /**
     * Handles the manager's replies. Loaded and expanded lists replace the shown playlist, a
     * failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getAction();

            if ("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(status)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous playlist, not the loaded one. A service with no list
                // counts as holding the same playlist; no service at all counts as not the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the replacement, so the loaded list takes the current
                // modes instead of keeping its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list comes through the manager's static holder, not through the broadcast.
                Playlist loadedList = Audio543563_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before updateList, so a pending autoplay there already sees the service
                    // holding the loaded list when the two match.
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back at once through the manager.
                    savePlaylist();
                    // Without a service samePlaylist is false, so audioService is only touched
                    // here when it exists.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls refresh after the swap, and a service paused on this list
                    // starts the blink, as in onServiceConnected.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState currentState = audioService.getState();
                            if (currentState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(status)) {
                // A failed load rebuilds the playlist from the resource arrays; the result comes
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(status)) {
                // Same steps as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio543563_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a list came back, so the animation ends on every
                // PLAYLIST_EXPANDED.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(status)) {
            } else if ("com.mivorio.dev712412.app984435.Audio543563.PlaylistManager.broadcast.ERROR".equals(status)) {
                // The action variable is reused for the status extra. The extra must name a
                // PlaylistStatus constant, or valueOf throws IllegalArgumentException.
                status = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Only an expansion error ends the refresh animation; every other
                            // status is ignored.
                            stopRefreshAnimation();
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
     * Turns AudioService broadcasts into updates of the controls, the title and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getAction();

            // Broadcasts arrive for whatever the service plays. They are ignored unless the
            // service holds this activity's playlist, so this screen never shows another
            // playlist's state.
            if (isPlayingThisPlaylist()) {
                String nowPlaying;

                if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(status)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                    switch (playbackState) {
                        // Paused: the play button is shown and the elapsed time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Playing: a full refresh, which also restarts the one-second progress
                        // loop.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Preparing:
                            // Preparing shows the new title and the pause button at once, with the
                            // bar and the time at zero, before the track can report a duration.
                            if (audioService != null) {
                                nowPlaying = audioService.getNowPlayingText();
                                setTrackTitle(nowPlaying);
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Looked up here because onStop clears the field and no refresh may
                            // have run since.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stopped player clears the title, but the no-track placeholder is
                            // left in place.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                    setTrackTitle(nowPlaying);
                                }
                            }

                            break;
                    }

                    // Every state change redraws the rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(status)) {
                    // Position updates are skipped until the bar has been looked up.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        String posStr = TimeFormatter.format(position);
                        setCurrentTimeText(posStr);
                    }
                } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(status)) {
                    nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // A stopped player keeps its cleared title.
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    String noTrack = getString(R.string.no_track);
                                    if (!statusText.equals(noTrack)) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                    } else {
                        // Missing or empty text shows the no-track placeholder.
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(status)) {
                } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(status)) {
                    // The error text replaces the title. updatePlaybackUi keeps it until playTrack
                    // or onStop clears the cached title view.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's record for every playlist item in line with the files on disk and
     * with what the service is playing. owner must be set before execute. Its fields are read on
     * the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; doInBackground uses it without
         * a null check.
         */
        Audio543563 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;

            if (playlist != null && owner.cacheService != null) {
                // Both settings are read once per run, so a change made during a run takes effect
                // on the next one.
                boolean addAutomatically = CacheSettings.isCacheEnabled();
                boolean cacheOnPlay = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Outside the service's playlist, currentItem is AudioItem.empty(), and the
                    // current-item checks below are decided by isServicePlaylist.
                    AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // Cancellation is checked on every iteration, so cancelling in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A cached flag is kept only while caching is enabled and its file
                                // still exists.
                                if (cacheItem.cached) {
                                    // Example: a cached record whose file is gone, or any cached
                                    // record while caching is off, loses its flag. A DOWNLOADED
                                    // record without the flag gets it when its file exists and
                                    // caching is on, and falls back to NONE otherwise.
                                    if (!(addAutomatically && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (addAutomatically && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState currentStatus = cacheItem.state;
                                // Queued items are enqueued again when downloads are enabled, but
                                // only cacheable items that aren't live streams.
                                if (cacheOnPlay && currentStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING record that isn't the service's
                                    // current item is marked STOPPED.
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves its record as it is.
                            if (isServicePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file checks run; playback statuses are
                    // left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (addAutomatically && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (addAutomatically && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changedObj) {
            // doInBackground returns a Boolean, which this cast unboxes for the check below.
            Boolean changed = (Boolean) changedObj;

            // A cancelled task doesn't redraw. changed is true when at least one record was
            // updated.
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
