/*
 * Shows a playlist of audio tracks in a scrolling list above a bar of player controls, and drives
 * playback by sending intents to a bound AudioService. The tracks come either straight from
 * resource arrays or, when the list is expandable, from Audio543622_PlaylistManager, which loads,
 * expands and saves the list in the background and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers the receivers,
 * and onStop saves, unbinds and unregisters them, so service events reach the screen only between
 * those two calls. Whenever a newer list arrives, the playlist field is replaced and
 * synchronizePlaylists points the service at the same track in the new list. Row context menus set
 * a track as ringtone, notification or alarm sound once the needed permissions are granted, share
 * it, download it through the cache service, or fetch its details for a track info dialog.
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

public class Audio543622 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * A single gate for every instance of this activity; shouldShowAds asks it whether banners may
     * be shown.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Set only when applyColors gets a colour other than -1, and painted on the music controls
     * bar.
     */
    private int layoutBackgroundColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private MenuItem refreshItem;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Scroll offset of the track info dialog's text; it is read from the scroll view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog, so the dialog
     * reopens at the same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by fillTrackInfo, saved and restored with the instance
     * state, and drawn by onPrepareDialog, which hides the heading, line and text of any field
     * that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The list shown in the RecyclerView. It is replaced whenever the playlist manager reports a
     * loaded or expanded list, and onServiceConnected may swap it for the service's own object
     * when both describe the same playlist, so that both then share one current index.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; comparing it
     * with the no_track string decides whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Track whose details are being fetched while the "getting track info" progress dialog is up.
     * It is saved as a parcelable, so a recreated activity shows the dialog again and restarts the
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the track info dialog; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * True from the moment the track info dialog is shown until it is dismissed with OK or
     * cancelled; saved so the dialog contents are rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Uri for which a live stream lookup is skipped and empty metadata is shown instead; restored
     * from saved state. Being volatile, a write made on one thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * Records that a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only for playlists that the
     * manager can expand.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;

    /**
     * Passed to LabelResolver.getLabel to build the share text when no other now-playing text is
     * available.
     */
    int trackIndex = -1;

    // Audio service
    private boolean autoPlayPending;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most controls
     * check it for null, because clicks and broadcasts can arrive before binding has finished.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // Audio cache
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingAction pendingRequest;

    /**
     * Sound type of a set-as-sound request waiting for a permission (1 ringtone, 2 notification, 3
     * alarm), paired with permissionTrack, the list position. Both are -1 when no request is
     * waiting, carry a request across the settings screen or the permission dialog, and are reset
     * to -1 once the request is finished or abandoned.
     */
    private int permissionCode = -1;
    private int permissionTrack = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and then reused by showToast, which swaps its text, so shuffle and
     * repeat changes do not build a new Toast each time.
     */
    private Toast toast = null;
    /**
     * ARGB defaults of mostly opaque white, used until applyThemeColors resolves the theme's
     * colours. The primary colour tints the transport buttons and time texts, and the secondary
     * colour tints the inactive shuffle and repeat indicators.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect. bindPending
     * keeps onStart and playTrack from calling bindService again while a bind is already under
     * way; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context menu entries and the share action; each entry is added or handled
     * only while its flag is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick: the current time view is shown when the flag is true and hidden
     * when it is false, so the time flashes while playback is paused.
     */
    private boolean titleVisible = false;

    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted to it may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation. It
     * is played once a service and a playlist both exist, then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection to AudioService. When it connects, it reconciles the activity's list with the
     * service's list and plays any track waiting to be auto-played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose reference holds the AudioService; any other
            // binder makes these casts throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh UI (which handles slider)
            refreshPlaybackUi();

            // A service paused on this playlist gets the blinking time display straight away
            // instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null)
                    blinkRunner.start();
            }

            // If the service has no tracks it takes this list. If it already holds the same
            // playlist, the activity adopts the service's object and hands it to the adapter, so
            // the row marks and the service's current index come from one shared list.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Didn't have one, set it now
                    audioService.setPlaylist(playlist);
                    // Start index 0 and auto-play off, so that handing over the list does not by
                    // itself start playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track from the launching intent wins over the plain auto-play flag;
                // both are cleared so the track plays only once per creation.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicator icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service used for downloads, cache states and offline copies.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Tell service the name of our cache
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543622_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A queued request is dropped, because it cannot be served without the service.
            pendingRequest = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText, so a tick that comes before
            // that lookup does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then posts itself again after 1000 ms through
     * the seek bar. The chain ends on the first tick after playback stops or after the service or
     * seek bar is gone; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getPosition();
            // A position of -1 still goes to the seek bar, but the time text shows 0:00 instead of
            // a formatted -1.
            if (position != -1) {
                seekBar.setProgress(position);
                String progressText = TimeFormatter.format(position);
                setCurrentTimeText(progressText);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Expands the refresh item's action view. If the options menu has not been created yet, it
     * sets startProgressWhenReady so that onCreateOptionsMenu runs it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and drops any deferred start, so a menu created later
     * does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause buttons from the service's state. The
     * seek bar is looked up again on every call because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // With no service, or with the service on another playlist, everything is reset to zero
        // and no_track, and the blink is stopped.
        if (audioService == null || !isPlayingThisPlaylist()) {
            // Stopped or playing different song
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Refresh list so we don't show "Now Playing" wrongly
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            boolean restart = false;
            // Duration and position are read only once the player is prepared; before that the bar
            // stays at 0 with its old maximum.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when none has been set or
                // the title reads no_track, so a newer title from a broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String progressText = TimeFormatter.format(position);
                    setCurrentTimeText(progressText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 means it is not known and shows as 0:00; for example 185000 ms
                // would pass through TimeFormatter.
                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                // The progress loop is started only at the end of this method, after the listener
                // and buttons are set up, and only while audio is actually playing.
                if (audioService.isPlaying()) {
                    restart = true;
                }
            } else {
                seekBar.setProgress(0);
            }

            // A fresh listener is set on each refresh. Drags by the user seek the service only
            // while it plays this playlist; otherwise only the time text follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            if (restart)
                seekBar.postDelayed(progressUpdater, 1000);
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from AUDIO_PLAYLIST_FILENAME. The
     * max age goes along as an extra, and the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.action.LOAD", null,
                this, Audio543622_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to save is handed over beforehand through
     * the manager's static setLastPlaylist. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.action.SAVE", null,
                this, Audio543622_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Audio543622_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the four track resource arrays and save it
     * afterwards. It is seeded through setLastPlaylist with a playlist built with only the key,
     * modes and owner class set. The refresh spinner runs until a PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543622_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = AUDIO_PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio543622_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543622_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543622_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543622_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543622_track_types);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as context, context menu listener and
     * click listener, or else gives the existing adapter the current list. It then restores the
     * scroll position and plays any track waiting to be auto-played.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio543622
            );
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore position
        restoreListPosition();

        // Start playing pending song
        if (playlist != null && audioService != null) {
            // A waiting track plays only when the service is stopped, or is paused on a different
            // list, so a list that is already playing or paused here is not restarted. The waiting
            // index is cleared either way.
            if (pendingAutoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Without a waiting index, the first track is played only when autoPlayPending
                // asks for it.
                if (!autoPlayPending)
                    return;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preference file for the shuffle and repeat modes, apart from getPreferences, which stores
     * the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. readSavedRepeatMode returns null only when there is no
     * preference object, since a missing key yields OFF, so the playlist, then service, then OFF
     * fallbacks are used only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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

    /**
     * Applies a repeat mode to the service and the local list, redraws the indicator, stores the
     * mode name synchronously with commit, and shows the toast only when a non-empty message is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same lookup order as getRepeatMode; with a preference object present, a missing
     * PLAYLIST_MODE key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Sets the mode on both the local list and the service's list, then saves it. The service's
     * list is shuffled only when its order differs from the local one; when both fields hold the
     * same object, it was shuffled just above and is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local list there is nothing to compare, so the service's list counts as
                // different and is shuffled.
                boolean differs = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (differs)
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the last set shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Ignores null or empty messages; otherwise shows the text through the single reused Toast.
     */
    private void showToast(String toastMessage) {
        if (toastMessage == null || toastMessage.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * Remembers the title in statusText even when the view is not found, so later checks against
     * no_track still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The view is looked up only until found and then cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * The time view is made visible after stopping the blink, so a tick that hid it does not leave
     * it hidden.
     */
    private void stopTitleBlink() {
        if (blinkRunner != null) {
            if (currentTimeView != null) {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause is shown only when the caller says audio is
     * playing and the service holds this playlist, so playback of another list shows Play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (pause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Fills the track info dialog fields from the stream metadata
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastText;
        // The comparison is by reference with the shared empty instance; a null or empty instance
        // gives the title alone and no statistics.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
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
     * Result handler for the track info fetch. The task and pending item are cleared first; the
     * dialog work is posted to the main handler, where the progress dialog is removed, the texts
     * filled and the info dialog shown from its top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's uri equals lastBadHtml.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNotLastBadUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null url as well as for the remembered uri.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the cache service reports.
     */
    private boolean isCachedFileExisting(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Moves the service over to the newly loaded playlist, keeping the current track
    private void synchronizePlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called before the comparisons that follow.
                Playlist.prepare();
                // A service list identical to the activity's current list skips the index mapping;
                // only the player state is copied.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri. For example, index 3 on a stale list while the item
                    // now sits at 5 in the new list gives 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one past the end leaves the new list's current index
                    // alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        // Action played
        getEventName();
        getString(R.string.Audio543622_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543622");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report telephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs system settings write access first; with it, the flow
                    // moves on to the storage permission, and without it the user is sent to the
                    // settings screen. For example, ringtone on row 4 without write access calls
                    // requestWriteSettingsPermission(1, 4).
                    if (canWriteSettings()) {
                        requestWriteStorageAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorageAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorageAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // An empty text falls back to listening_to with LabelResolver's label
                            // for trackIndex.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        LabelResolver.getLabel(this, trackIndex));
                            }

                            // Share now playing
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            // Could not get selected item
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The fetch itself starts when the progress dialog is prepared; see
                        // onPrepareDialog.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            // Downloadable, non-live tracks only. A PLAY intent for the row is wrapped in a
            // PendingIntent and given to the download, so playback starts when the file is ready.
            // Each PendingIntent gets its own request code from IdGenerator, so the two are not
            // merged with each other or with earlier ones.
            case 11:        // Download and Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543622_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);

                        // Get the playlist from the Manager directly
                        Intent loadIntent = Audio543622_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Pending intent to start the player
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same PendingIntent.
                            if (cacheService != null) {
                                // Start the download
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Cache service not available, pass control to the appropriate Intent
                                Intent serviceIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(serviceIntent);
                            }

                            // Tracking
                            getEventName();
                            getString(R.string.Audio543622_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio543622");
                        } else {
                            // Notify error
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Queues a download without auto-play, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:        // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Start the download
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            // Cache service not available, pass control to the appropriate Intent
                            Intent serviceIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:        // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Restart and Resume both play the row through playTrack.
            case 14:        // Restart
            case 15:        // Resume
                playTrack(position);

                getEventName();
                getString(R.string.Audio543622_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio543622");
                break;

            // Pauses only when the service holds this playlist and the row is the current track;
            // startIndex and auto-play are reset before the pause intent is sent.
            case 16:        // Pause
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        // Ensure we pause this playlist
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Pause
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            // Same checks as Pause, then sends the service's stop action.
            case 17:        // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        // Ensure we stop this playlist
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Stop
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            // For the current track of this playlist, the playback is rewound to 0 and the cache
            // entry's size is set to 0. For any other row, only the cache entry is changed, which
            // needs a bound cache service. Rows are redrawn at once when something changed.
            case 18:        // Reset play count
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Rewind track
                        audioService.seekTo(0);

                        // Reset plays
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // Just reset plays
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    // Force redraw right away
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Removes the track from the cache, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:        // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            // Cache service not available, pass control to the appropriate Intent
                            Intent serviceIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;

            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(layoutBackgroundColor);
        }

        applyThemeColors(iconColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543622_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543622_activity_title);

        // Music controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View viewStubContents = viewStub.inflate();
            if (viewStubContents == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Click listeners go on whichever control views exist; any of them may be missing from the
        // layout.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Indicators
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler, since it is used here without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info was showing or being fetched
        boolean trackInfoPending;
        // A saved pending item means a fetch was in flight, which counts as pending track info
        // just as a showing dialog does.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load playlist
        if (!Audio543622_PlaylistManager.isLoading(this)) {
            // Build playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543622_track_types, R.array.Audio543622_track_files);
            if (playlistExpandable) {
                // Get the list
                refreshNeeded = true;
                // Without track info on screen the saved file may be up to AUDIO_PLAYLIST_MAX_AGE
                // old; with a dialog showing or pending, 0 is passed.
                long maxAge = !showingTrackInfo && !trackInfoPending ? AUDIO_PLAYLIST_MAX_AGE : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = AUDIO_PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio543622_track_files,
                        R.array.Audio543622_track_titles,
                        R.array.Audio543622_track_descriptions,
                        R.array.Audio543622_track_types
                );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // On recreation these flags were already restored from the saved state.
            if (savedInstanceState == null) {
                // Build playlist
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543622_track_types, R.array.Audio543622_track_files);
            }

            boolean expanding = Audio543622_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Resolves the primary colour (the toolbar theme's text colour when -1 is given) and a
     * secondary colour derived from it, then tints the transport buttons, time texts and title
     * with the primary and the two indicators with the secondary. If no toolbar theme resolves for
     * -1, the previous primary colour stays.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryIconColor = iconColor;
            }
        } else {
            primaryIconColor = iconColor;
        }

        secondaryIconColor = primaryIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Starts SetRingtoneService for the row and sound type once storage is mounted, the row
     * exists, it is not a live stream, and, for ringtones, the device has telephony; each failed
     * check shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String prompt = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtone on wifi?
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            // No telephony
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    // Could not get selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // Content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionCode != -1 && permissionTrack != -1) {
                    requestWriteStorageAndSet(permissionCode, permissionTrack);
                }
            } else {
                permissionCode = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Prev and Next go to the service while it plays this playlist; otherwise they only move the
     * local list's cursor and redraw. Play hands the list to the service and starts its current
     * index. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    // No playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the play intent asks for index 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio543622_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio543622");
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    // No playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the secondary colour; SHUFFLE keeps
     * the current drawable and uses the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryIconColor;
                break;
            case SHUFFLE:
                color = primaryIconColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryIconColor;
                break;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and unknown modes use the secondary colour,
     * while ONE_TRACK and ALL_TRACKS use the primary colour, set last by the filter below.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button == null)
            return;

        int color;
        switch (repeatMode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryIconColor;
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryIconColor;
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryIconColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryIconColor;
                break;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Moves the list's current index, then plays only if the adapter has an item at that index.
     * The list is handed to the service with auto-play off before the play intent, and the service
     * is bound if needed so the UI refreshes on connect.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Configure service's playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing local audio
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Refresh UI
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after layout, when the scroll view
                            // can move.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask2 unless their uri is lastBadHtml,
                // in which case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Audio543622TrackInfoDownloadListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                this.pendingItem = item;
                MetadataCallback listener = new Audio543622TrackInfoMetadataCallback(this, item);
                // Assets are read through a file descriptor under the playlist folder; for
                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3", while an empty or
                // null folder opens the uri as is.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio543622TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                // Everything else is fetched by uri with StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the progress dialog is removed, with a toast, in a posted call,
            // after the dialog framework finishes preparing it.
            if (handler != null) {
                handler.post(new Audio543622TrackInfoToastRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Show as action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio543622_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio543622");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // While the player is prepared, the text is listening_to with the service's title,
            // plus the uri for remote items. Otherwise it is built from the list's current item,
            // with the trackIndex label as the last fallback.
            case R.id.share:
                // Build now playing
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, LabelResolver.getLabel(this, trackIndex));
                }

                // Share now playing
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, adds the uri for remote
     * items, and wraps the result in listening_to. For example, title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)". With no title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String item = audioItem.title;
            if (item != null && item.length() > 0) {
                // Find out which meta data fields are not empty
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    item += " (";
                    if (hasArtist) {
                        item += artist;
                        if (hasAlbum) {
                            item += ", " + album;
                        }
                        if (hasYear) {
                            item += ", " + year;
                        }
                    } else if (hasAlbum) {
                        item += album;
                        if (hasYear) {
                            item += ", " + year;
                        }
                    } else if (hasYear) {
                        item += year;
                    }

                    item += ")";
                }

                if (audioItem.isRemote()) {
                    if (item.length() > 0)
                        item += " ";
                    item += audioItem.uri;
                }

                nowPlaying = item;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinkRunner.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionCode = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // Start service and connect to it
            Intent startIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        IntentFilter filter;
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers once.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved here so that onRestart can reload it.
        if (playlistExpandable && !Audio543622_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio543622_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AUDIO_PLAYLIST_MAX_AGE);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and with a playlist also
     * its player state and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when none is stored.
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
     * Lower-cases the type and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String event = "Audio";
        event = event.toLowerCase();
        event += "_event";
        return event;
    }

    /**
     * Before API level 23 there is no runtime check, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Records the request, then sets the sound at once when storage writing is already granted.
     * Otherwise it asks, showing the rationale dialog first when the system suggests it; the sound
     * type is the request code, and onRequestPermissionsResult finishes the job.
     */
    private void requestWriteStorageAndSet(final int setType, final int position) {
        permissionCode = setType;
        permissionTrack = position;
        int available = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (available != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio543622.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear req
                                        permissionCode = -1;
                                        permissionTrack = -1;
                                        break;

                                    default:
                                        // Clear req
                                        permissionCode = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // Clear req
                                permissionCode = -1;
                                permissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }
        } else {
            switch (setType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionCode = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Records the request and offers the system's write settings screen for this package; the
     * answer arrives in onActivityResult under SET_RINGTONE_REQUEST_CODE, and a refusal or cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int setType, final int position) {
        permissionCode = setType;
        permissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear req
                                permissionCode = -1;
                                permissionTrack = -1;
                                break;

                            default:
                                // Clear req
                                permissionCode = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Clear req
                        permissionCode = -1;
                        permissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Registered for the ringtone service's set and error broadcasts while the activity is
     * started.
     */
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
     * Handles the manager's broadcasts. A loaded or expanded list replaces the current one and
     * keeps the current modes; a missing saved list triggers an expansion; an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Enumerate possible actions
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: a service with no list, or with this
                // playlist, gets the new list afterwards.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Copy old's properties before replacing
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio543622_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    // Replace old with new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylists(playlist);
                    refreshTrackList();

                    // Indicator icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A list loaded from file is saved again; an expanded list is not, since the
                    // expansion request already asked the manager to save.
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Seekbar
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null)
                            blinkRunner.start();
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand current playlist
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Copy old's properties before replacing
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio543622_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    // Replace old with new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylists(playlist);
                    refreshTrackList();

                    // Indicator icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Silently done
            } else if ("com.mivorio.dev712412.app984435.Audio543622.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws.
                String statusString = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Updates the player controls from service broadcasts, ignoring every broadcast while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore events from non-related playlists
                return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // On stop, a real track title is cleared to an empty string, while
                        // no_track is left in place.
                        boolean clear = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (clear)
                            setTrackTitle("");

                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                            blinkRunner.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the row marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                // Refresh progress bar
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a new text is blanked when the
                // title already shows a track, so a stopped player does not bring a title back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio543622 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist taskPlaylist = activity.playlist;
            boolean listChanged = false;

            if (taskPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For other playlists the service track becomes the empty item, so no row
                    // counts as the current track.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(serviceTrack);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            // A kept copy whose file is gone, or whose caching is off, loses the
                            // keep flag; a downloaded entry gains the flag when its file exists
                            // and is reset to NONE when it does not.
                            if (item.cached) {
                                // Kept file no longer available, remove keep flag
                                if (!(cacheEnabled && activity.isCachedFileExisting(item.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    listChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileExisting(item.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    // File was removed from cache
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                listChanged = true;
                            }

                            CacheItem.CacheState currentState = item.state;
                            // With auto-download on, queued entries are sent for download. Entries
                            // still marked playing or streaming that are not the service's current
                            // track are set to STOPPED.
                            if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                // Download
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                // No longer playing
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }

                        // The current track takes the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other state the row is left
                        // unchanged.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            CacheItem.CacheState serviceState;
                            if (activity.audioService.isPlaying()) {
                                serviceState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                serviceState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, serviceState);
                            listChanged = true;
                        }
                    }
                } else {
                    // Without a service only the keep flags and downloaded states are reconciled,
                    // as in the loop above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        if (!activity.cacheService.hasItem(url))
                            continue;

                        CacheItem item = activity.cacheService.getItem(url);
                        if (item.cached) {
                            if (cacheEnabled && activity.isCachedFileExisting(item.fileName)) {
                                continue;
                            }
                            // Kept file no longer available, remove keep flag
                            activity.cacheService.setItemFlag(url, false);
                        } else {
                            if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.isCachedFileExisting(item.fileName)) {
                                activity.cacheService.setItemFlag(url, true);
                            } else {
                                // File was removed from cache
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        }

                        listChanged = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ids for the track info dialog and the progress dialog shown while details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String AUDIO_PLAYLIST_KEY = "Audio543622/playlist_133";
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio543622_playlist.json";
    /**
     * 86400000 ms is 24 hours, the age passed to the manager when loading the saved list.
     */
    private static final long AUDIO_PLAYLIST_MAX_AGE = 86400000L;
    /**
     * Request code for the write settings screen; onActivityResult matches on it.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 50;
}
