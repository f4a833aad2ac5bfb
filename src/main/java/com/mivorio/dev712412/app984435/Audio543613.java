/*
 * Shows one audio track list and drives playback through a bound AudioService, with download state
 * through a bound AudioCacheService. The list is built from resource arrays at once or, when
 * expandable, loaded, expanded and saved by Audio543613_PlaylistManager, which answers with local
 * broadcasts. onStart binds both services and registers the receivers, and onStop saves, cancels
 * the cache sync, unbinds and unregisters, so the two must stay paired. Context-menu groups route
 * per-track actions: info lookups via progress dialog 3, sound settings via a permission chain,
 * sharing and cache actions. Shuffle and repeat modes live in preferences, which override the
 * playlist's values.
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
 * Displays a list of audio tracks.
 */
public class Audio543613 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Dialog ids for the managed showDialog/removeDialog calls. The progress dialog with id 3 also
	 * starts the track-info lookup from onPrepareDialog, and that lookup replaces it with dialog 2
	 * once the lookup finishes.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_SHOUTCAST_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one ad gate.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Last controls background colour given to applyColors. A call with -1 leaves both this field
     * and the layout's background unchanged.
     */
    private int backgroundColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and updateControls and the receiver compare it with no_track to decide
     * whether the service's text may overwrite it.
     */
    private String statusText;

    /**
     * Null until onServiceConnected takes it from the binder, and set back to null in onDestroy.
     * Callers test it for null themselves or go through isPlayingThisPlaylist, which does the
     * test.
     */
    private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected. playTrack reads it to
	 * decide whether its PLAY intent must also be used to bind.
	 */
	private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. It stops onStart from binding a second
     * time while the first connection has not arrived yet.
     */
    private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when cacheConnection arrives. While it is null, the download and delete actions fall
	 * back to service intents, cancel and size reset do nothing, and CacheSyncTask skips its work.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The three receivers registered with this manager hear only broadcasts sent through the local
	 * manager, not system-wide ones, so the services must send their updates locally.
	 */
	private LocalBroadcastManager localBroadcastManager;

    /**
     * Switches for the context and options menu entries. The ringtone, notification, alarm and
     * share switches are checked both when the menu is built and again when an entry is chosen, so
     * turning one off also blocks a menu that is already open.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	/**
	 * Root view of the info dialog, inflated in onCreateDialog. It stays null until that dialog is
	 * first created, which is why onPrepareDialog and onSaveInstanceState check it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is read in onSaveInstanceState,
	 * restored in onCreate and applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are exactly what onPrepareDialog renders for dialog 2. Each may be
	 * null or empty, which hides its section, and all of them go into the instance state.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True once the info texts are complete and the dialog is meant to be open. The OK button and
	 * cancel clear it, it is saved as ShowingTrackInfo, and onPrepareDialog fills no views while
	 * it is false.
	 */
	boolean trackInfoReady;
	/**
	 * The track whose info is being fetched. It is saved in the instance state, so a lookup that
	 * was running when the activity was recreated is started again.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup that is running, set in onPrepareDialog. Completion, cancelling the progress
	 * dialog and onDestroy all clear it, so those paths can test it before cancelling.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isNewBadHtml. A stream whose uri equals this value
	 * skips the network lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes from resources that Playlist.isExpandable accepts. The list
	 * is then loaded, expanded and saved through Audio543613_PlaylistManager and is not built in
	 * place.
	 */
	private boolean playlistExpandable;

    /**
     * Found in onCreate. Many methods call getAdapter on it without a null test, so the layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by restoreListScroll and saveListScroll to move to and read back the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * ARGB colour, white with alpha 0xdf, until applyTheme replaces it. The inactive colour starts
	 * the same, so the mode icons look alike until a theme is applied.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * The list behind the adapter and playback. It is null until onCreate builds it or
	 * PlaylistManagerReceiver delivers one, and onServiceConnected can swap in the service's own
	 * copy when both are the same list.
	 */
	private Playlist playlist;

    // tracking item press
    int selectedIndex = -1;

    // autoplay support
    private boolean autoPlayPending;
    /**
     * Index of the track to start once the service and playlist are both ready. -1 means none.
     */
    private int autoPlayTrack = -1;

	private boolean retainingConfig;

	/**
	 * Refresh entry of the options menu. It is null before the menu exists and whenever
	 * needRefreshAction is false, and startRefreshAnimation and stopRefreshAnimation both test it.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the refresh animation is asked for before the options menu exists.
	 * onCreateOptionsMenu starts the animation once refreshItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable lists. onCreateOptionsMenu keeps the refresh entry only while it is set,
	 * and it is saved in the instance state so a recreated activity still offers the entry.
	 */
	private boolean needRefreshAction;

	private PendingAction pendingAction;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * permission round trips. -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

	private Toast toast = null;

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound. The type doubles
     * as the permission request code, so onRequestPermissionsResult can tell the three requests
     * apart; only the position has to be kept in a field.
     */
    private void requestStoragePermission(final int type, final int position) {
        // Stored before any branch, because both the rationale dialog and the asynchronous
        // permission result read these fields instead of the arguments.
        pendingType = type;
        pendingPosition = position;

        // Only WRITE_EXTERNAL_STORAGE is checked here. The settings-write permission is handled
        // before this method by requestSettingsPermission.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user has denied once before, so explain first. The request goes out only
                // after the positive button.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored type, so
                                        // onRequestPermissionsResult maps the answer back to
                                        // ringtone (1), notification (2) or alarm (3).
                                        ActivityCompat.requestPermissions(Audio543613.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    // Declining or dismissing the rationale drops the pending
                                    // request, so a later permission result cannot act on a stale
                                    // track.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the request goes out at once with the type as its
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else { // user has already granted permission, so set ringtone
            // Permission is already held, so act at once. Types other than 1..3 do nothing here
            // but still clear the pending fields.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1..3 are the ringtone types passed in requestStoragePermission. The
        // pending position is consumed whether the result is a grant or a denial.
        switch (requestCode) {
            case 1:
                // An empty grantResults, or a first entry other than granted, counts as a denial,
                // and no sound is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes other than 1..3 come from requests this class does not make, so the base
                // class handles them.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Always reset, so a second result for the same code cannot replay the action.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
     * in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view is what starts the animation. The queued
            // flag is cleared because the request has now been served.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a queued start does not fire after a stop.
        startProgressWhenReady = false;
    }

    /**
     * The service may already be playing. When its playlist matches ours, the service's copy is
     * adopted so its current index and state carry over. Otherwise our playlist is pushed to the
     * service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder, or this cast throws ClassCastException.
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through a reference that can be empty. Every later use
            // checks audioService for null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed against the service's current playlist before the two
            // playlists are reconciled below.
            updateControls();

            // A paused track on this playlist is shown by blinking the elapsed time.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
	                startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
	            Playlist servicePlaylist  = audioService.getPlaylist();
	            // A service with no playlist or an empty one is handed ours.
	            if (servicePlaylist != null && servicePlaylist.size() != 0) {
		            // A service list that is non-empty and different from ours is left untouched,
		            // so playback started elsewhere is not replaced. Only a matching list is
		            // adopted.
		            if (playlist.isSamePlaylist(servicePlaylist)) {
			            // use playlist from service instead
                        playlist = servicePlaylist;
                        // Every playlist handover in this class also sets startIndex to 0 and
                        // autoplay off, as here.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
	                        adapter.setPlaylist(servicePlaylist);
                        }
		            }
	            } else {
		            // set playlist in service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes precedence over a plain
                // autoplay from the first track. Both are consumed here, so neither fires twice.
                if (autoPlayTrack >= 0) {
					// autoplay selected track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The mode icons are refreshed even without a playlist, because the modes are read
            // from preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    /**
     * Called with the lookup result from a background task. The dialog calls are posted to the
     * main-thread handler, and the task fields are cleared first so a later cancel does not touch
     * a finished task.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 downloadResult) {
	    trackInfoTask = null;
	    pendingItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is removed, not dismissed, so the next request for info creates a
					// new progress dialog and starts a new lookup.
					removeDialog(DIALOG_GETTING_SHOUTCAST_INFO);

					// TrackMetadata2.empty() is compared by identity, so only that exact instance
					// (or null) counts as "no stream info".
					if (downloadResult == null || downloadResult == TrackMetadata2.empty()) {
						trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");

                        // With a stream song title, the title becomes e.g. "Radio" + two line
                        // separators + "Song"; without one it stays "Radio".
                        trackInfoTitle = (downloadResult.getSongTitle().length() > 0)
								? item.title + newline + newline + downloadResult.getSongTitle()
                                : item.title;

                        StringBuilder streamInfo = new StringBuilder();

                        // A non-zero status reads as online. Each listener, peak, max and bitrate
                        // figure goes on its own line.
                        streamInfo.append(getString(downloadResult.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        streamInfo.append(newline);
                        // The current_listeners string takes two values: the current listener
                        // count and the unique listener count.
                        streamInfo.append(getString(R.string.metadata_current_listeners,
                                downloadResult.currentListeners, downloadResult.uniqueListeners));
                        streamInfo.append(newline);
                        streamInfo.append(getString(R.string.metadata_peak_listeners,
                                downloadResult.peakListeners));
                        streamInfo.append(newline);
                        streamInfo.append(getString(R.string.metadata_max_listeners,
                                downloadResult.maxListeners));
                        streamInfo.append(newline);
                        streamInfo.append(getString(R.string.metadata_bitrate,
                                downloadResult.bitrate));

                        trackInfoShoutcast = streamInfo.toString();
					}

                    // Stream lookups give no artist, album or year, so those dialog sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
					// The description always comes from the item itself, since the lookup does not
					// supply one.
					trackInfoDescription = item.description;
					// A fresh lookup starts the description at the top. Only a recreated dialog
					// restores a saved scroll offset.
					trackInfoScrollY = 0;

					// Set only after every field above is filled, so onPrepareDialog and
					// onSaveInstanceState never see a half-built set of texts.
					trackInfoReady = true;

					showDialog(DIALOG_SHOW_TRACK_INFO);

                    // The event label depends on whether the item's uri differs from lastBadHtml.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            (isNewBadHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

    /**
     * Maps the mode to an icon and tint. SHUFFLE gets the active colour. SEQUENTIAL and any other
     * mode get the inactive colour and the plain shuffle drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Every branch assigns a colour before it is applied.
            int tint = 0x0;

            // SHUFFLE keeps whatever drawable is already set and only changes the tint. The other
            // modes reset the drawable as well.
            switch (mode) {
                case SEQUENTIAL: {
                    tint = inactiveIconColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE: {
                    tint = activeIconColor;
                    break;
                }

                // Modes other than the two named reset the drawable and apply the inactive tint
                // themselves, then return early.
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveIconColor;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, saves it and shows
     * the optional message. The saved value is what getShuffleMode reads first from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Only a switch to SHUFFLE reorders the list. Switching to SEQUENTIAL just sets the
			// flag here and makes no reorder call.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

        // The service's list gets the same mode, so playback and the rows follow the same setting.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
	        servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when it does not already share its order
                // with the local list. Shuffling it again would leave the two orders out of step.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode is saved after the playlists are updated. A missing preferences object or
        // editor skips the save without any error.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. readSavedShuffleMode turns it back with valueOf.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit() writes synchronously, so getShuffleMode sees the new value immediately.
                editor.commit();
            }
        }

        // Menu entries pass null and change the mode silently. The on-screen toggles pass a
        // message, which appears as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint = 0x0;

            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveIconColor;
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeIconColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeIconColor;
                    break;
                }

                // Any other mode gets the plain drawable and the inactive tint, and returns early.
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveIconColor;
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before the local playlist. The saved preference makes it win over
     * both in getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
		{
			// The service's repeat mode is set through its own method, separate from the playlist
			// field set below.
			audioService.setRepeatMode(mode);
        }

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, like the shuffle mode. Renaming a RepeatMode or ShuffleMode
                // constant makes valueOf throw on values stored before the rename.
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace the text instead of queueing a row of toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created on the first call and reused after that.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * The same listener serves both buttons; callers tell them apart by the `which` argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener);
		alertBuilder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while this activity's playlist is
	 * the one the service plays.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		// Should start/pause be shown based on current playlist playing
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// The buttons are looked up once and kept. onCreate looks them up as well.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Selects the shared cache file first, then merges the entries kept for this activity into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The same ServiceBinder contract as the audio service connection: the cast fails for
            // any other binder type.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

	        AudioCacheService cacheService = Audio543613.this.cacheService;
	        cacheService.selectCache("audio_cache.dat");
	        // The file name given here is the one this activity's entries were stored under, and
	        // they are merged into the shared cache just selected.
	        cacheService.loadAndMerge("Audio543613_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
	        // Dropping the binding also drops pendingAction.
	        cacheBound = false;
	        pendingAction = null;
        }
    };

    /**
     * True for any non-null uri that differs from the last one recorded in lastBadHtml. Null is
     * never new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False while the cache service is unbound or the name is empty. Otherwise the check is an
     * existence test of the file on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Each tick flips the elapsed-time view, so it blinks while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Visibility is applied from the flag before the flag flips. Starting from false,
                // the first tick hides the view and the next one shows it again.
                currentTimeView.setVisibility(blinkVisible
								? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
            }
        }
    });
	/**
	 * The visibility the next tick will apply. stopBlinking does not reset it, so a later start
	 * continues from where the last run stopped.
	 */
	private boolean blinkVisible = false;

    private void startBlinking() {
	    BlinkTimer timer = blinkTimer;
	    if (timer != null) {
		    // BlinkTimer schedules the ticks. It is started on entry to a paused state.
		    timer.start();
        }
    }

    private void stopBlinking() {
	    BlinkTimer timer = blinkTimer;
	    // This needs the time view: without it the timer is not stopped. With it, the view is
	    // forced visible, so a stop in mid-blink does not leave the time hidden.
	    if (timer != null && currentTimeView != null) {
		    timer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Created during construction on the main thread, so work posted to it runs on the UI thread.
	 * showTrackInfo and the dialog fallbacks post through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Moves the seek bar once a second. It re-posts itself only while the service is playing, and
	 * the chain ends when seekBar is null (onStop clears it). A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Positions use the same units as getDuration, because updateControls sets the
					// bar's maximum from the duration.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// -1 is written to the bar as is. SeekBar clamps progress to its range, so
						// the thumb shows 0.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// The next update is posted through seekBar itself, so the chain follows
						// the bar that updateControls found.
						seekBar.postDelayed(progressUpdater, 1000);
                    }
				}
			}
		}
	};

    /**
     * Describes a playlist item using track title, album, artist and subtitle
     *
     * @param item
     * @return String
     */
    private String describeItem(AudioItem item) {
    	// Examples: title "Song" with album "A" and subtitle "S" gives "Song (A, S)"; a web-url
    	// item appends " " + uri. An untitled item falls back to its uri. A null item yields
    	// listening_to with an empty value.
    	String value = "";
    	if (item != null) {
	        String title = item.title;
		    if (title != null && title.length() > 0) {
			    String album = item.album;
			    String artist = item.artist;
			    String subtitle = item.year;
			    // Each part counts only when it is non-null and non-empty. Present parts are
			    // joined in the order album, artist, subtitle with ", ". For example, no album,
			    // artist "B" and subtitle "1999" give "Song (B, 1999)".
			    boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveSubtitle = subtitle != null && subtitle.length() > 0;
                boolean includeAlbumArtist = haveAlbum || haveArtist || haveSubtitle;
                if (includeAlbumArtist)
                {
                    String trackText = title + " (";

                    if (haveAlbum) {
                        trackText += album;
                        if (haveArtist) {
                            trackText += ", " + artist;
                            if (haveSubtitle) {
                                trackText += ", " + subtitle;
                            }
                        } else {
                            if (haveSubtitle) {
                                trackText += ", " + subtitle;
                            }
                        }
                    } else {
                        if (haveArtist) {
                            trackText += artist;
                            if (haveSubtitle) {
                                trackText += ", " + subtitle;
                            }
                        } else {
                            if (haveSubtitle) {
                                trackText += subtitle;
                            }
                        }
                    }

                    trackText += ")";
                    title = trackText;
                }

                // The trailing space is only needed before a uri. For non-web items the value is
                // reset to the bare title.
                value = (title.length() > 0) ? (title + " ") : title;
                // isRemote decides whether the uri is appended. For a remote item, title "Song"
                // and uri "u" give "Song u".
                if (item.isRemote()) {
                    value += item.uri;
                } else {
                    value = title;
                }
            } else {
			    // An untitled item with no uri leaves value empty.
			    String uri = item.uri;
			    if (uri != null && uri.length() > 0) {
				    value = item.uri;
                }
            }
        }

	    // listening_to is a format string that takes the built value.
	    return getString(R.string.listening_to, value);
    }

	/**
	 * Reconciles the cache entries of every playlist track with the files on disk and the
	 * service's playback state. The activity field must be set before execute. The result is true
	 * when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio543613 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so this cast and unboxing cannot meet
			// a null.
			Boolean changed = (Boolean)result;
			// The adapter is refreshed only when something changed and the task was not cancelled
			// by onStop.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// refresh list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;

			// The activity's fields are copied into locals once on the background thread, so the
			// run works with the objects that were current when it started.
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;

			if (playlist != null && cacheService != null) {
				// for all tracks, check for matching cache item
				// if found, set cache state

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				AudioService audioService = activity.audioService;
				if (audioService != null) {
					// When the service plays another playlist, currentItem is the empty item, so
					// no track of ours counts as current.
					boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem =
							(thisPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

					int n = playlist.size();
					// Cancellation is checked per track, so a cancel stops a long list midway.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						// Tracks with no cache entry skip this block, but they still reach the
						// current-track sync below.
						if (cacheService.hasItem(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.cached) {
								// An entry marked available loses the flag when caching is off or
								// its file is gone.
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued entries are enqueued only with auto-download on, and never
							// for live streams.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								// Only downloadable items that are not live streams are enqueued.
								// The entry otherwise stays QUEUED.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!thisPlaylist || !currentTrack)) {
								// item is playing but service is playing other playlist
								// clear state
								cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped current track is left as
						// it is.
						if (thisPlaylist && currentTrack) {
							// sync current item status with service
							CacheItem.CacheState status;
							// A streaming service marks the current entry STREAMING, and local
							// playback marks it PLAYING.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									status = CacheItem.CacheState.STREAMING;
								} else {
									status = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								status = CacheItem.CacheState.PAUSED;
							}
							cacheService.setItemStatus(uri, status);
							changed = true;
						}
					}
				} else {
					// Without a bound service, only the availability of cached files is
					// reconciled; playback states are left alone.
					int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (cacheService.hasItem(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							// An entry that is cached and whose file is still present needs no
							// change and skips the changed flag.
							if (cacheItem.cached) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								cacheService.setItemFlag(uri, false);
							} else {
								// Entries that are neither cached nor DOWNLOADED are left alone
								// here.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}
	}

	/**
	 * Kept so onStop can cancel a sync that is still running.
	 */
	private CacheSyncTask cacheTask;

	@Override
	public void onStart() {
		super.onStart();

		PlayerType preferredPlayerType = PodcastPreferences.getPlayerType(this);
		playerType = preferredPlayerType;

		// The START action with player type 0 lets the service create itself on bind.
		// bindRequested blocks a second bind until onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
		    Intent startIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null,
				    this, AudioService.class);
		    startIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
		    // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
		    // asynchronously in serviceConnection.
		    bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// Bound so that downloads go to the shared cache, where the player finds offline copies.
		if (!cacheBound) {
			// cacheBound becomes true only when the connection arrives.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once per start and unregistered in onStop.
		if (audioServiceReceiver == null) {
		    IntentFilter filter =
				    new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
			    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		    }
		}

		if (ringtoneReceiver == null) {
		    IntentFilter filter =
				    new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
			    localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		    }
		}

		if (playlistReceiver == null) {
		    IntentFilter filter =
				    new IntentFilter("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
			    localBroadcastManager.registerReceiver(playlistReceiver, filter);
		    }
		}

        // The controls are refreshed on every start, because the service may have changed state
        // while the activity was stopped.
        updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, so one save does not race another.
		if (playlistExpandable) {
			// The manager's status is checked first, so a save does not overlap a save or
			// expansion that is already running.
			if (!Audio543613_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelled here, because its result would touch views after the activity has stopped.
		CacheSyncTask task = cacheTask;
		if (task != null) {
            task.cancel(true);
			cacheTask = null;
        }

		if (serviceBound) {
			// Both flags are reset together, so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
        }
		if (cacheBound) {
			unbindService(cacheConnection);
			// The cache flag is reset here as well as in onServiceDisconnected, so onStart binds
			// again.
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
        }

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
        }

		// Nulling seekBar ends the progressUpdater chain. The title view is looked up again on
		// next use.
		trackTitleView = null;
		seekBar = null;
        // Collapses the refresh item and clears any queued start.
        stopRefreshAnimation();
    }

	/**
	 * Asks the playlist manager service to load the saved playlist file. This activity passes
	 * 86400000 ms (24 hours) normally and 0 when restoring a track-info lookup. The result arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.action.LOAD", null,
				this, Audio543613_PlaylistManager.class);
		// Every manager request in this class names the same playlist file, so load, save and
		// expand all work on one stored list.
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543613_playlist.json");
		// The maximum age goes with the request, and the manager applies it to the stored file.
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The playlist is handed to the manager through a static before the service starts, so it is
	 * already in place when the SAVE intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.action.SAVE", null,
				this, Audio543613_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543613_playlist.json");
		// The static is set before startService, because the service reads it when it handles
		// SAVE.
		Audio543613_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a loaded playlist to the audio service, keeping the current track
	 * position when the service plays the same track list.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a different list object, the loaded list is adopted only
				// if it matches the service's list. Otherwise the service is left alone.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}
					// Example: the service's index 4 no longer holds its current item. The item is
					// searched for in the loaded list and found at 2, so the loaded list's current
					// index becomes 2.
					int nowPlayingIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the
					// service's current item. Otherwise the item is looked up in the loaded list,
					// first by item and then by uri.
					if (nowPlayingIndex == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(nowPlayingIndex),
									audioService.getCurrentItem())) {
						AudioItem nowPlayingItem =
								audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							nowPlayingIndex =
									loaded.indexOf(nowPlayingItem);
							if (nowPlayingIndex == -1) {
								nowPlayingIndex = loaded.indexOfUri(
										nowPlayingItem.uri);
							}
						} else {
							nowPlayingIndex = -1;
						}
					}
					// A track not found (-1) leaves the loaded list's index unchanged.
					if (loaded.isValidIndex(nowPlayingIndex)) {
						loaded.setCurrentIndex(nowPlayingIndex);
					}
				}
				// The loaded list takes the service's playback state, so the list rows show the
				// same state as the service.
				loaded.playerState = audioService.getState();
			}
			// Reached whether or not the service had a playlist. Only the mismatch return above
			// skips this handover.
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
            } else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlists produced by Audio543613_PlaylistManager and reacts to its status
	 * broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

			// Defaults to true and is used only by the loaded and expanded branches.
			boolean sync = true;

		    if ("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sync is decided against the old playlist, before it is replaced. It is false
				// without a service or when the service plays a non-matching list, so the later
				// audioService use only runs with a non-null service.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sync = false;
				}

			    // Modes come from the saved preferences, so a freshly loaded file does not
			    // override the user's current shuffle and repeat choices.
			    Playlist.RepeatMode newRepeatMode = getRepeatMode();
			    Playlist.ShuffleMode newShuffleMode = getShuffleMode();
			    // The manager hands the list over through a static, as savePlaylist does in the
			    // other direction.
			    Playlist loaded = Audio543613_PlaylistManager.getCurrentPlaylist();
			    if (loaded != null) {
				    // set new playlist
				    playlist = loaded;
                    playlist.repeatMode = newRepeatMode;
				    playlist.shuffleMode = newShuffleMode;

				    // The service's playlist is reconciled before the adapter is refreshed, so
				    // refreshAdapter's autoplay checks see the new state.
				    syncServicePlaylist(playlist);

			        // update playlist adapter
		            refreshAdapter();
		            updateModeIcons();

		            // A loaded playlist is written back at once, with the modes just applied.
		            savePlaylist();

			        if (sync) {
						// sync audio service to new playlist
				        audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
                    }

		            // The controls are refreshed after the service holds the new list, so
		            // isPlayingThisPlaylist compares against it.
		            updateControls();

		            if (audioService != null && isPlayingThisPlaylist()
		                    && audioService.getState() == AudioService.PlaybackState.Paused) {
	                    startBlinking();
                    }
                }
            } else if ("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // Expand playlist since it was not loaded
		        startPlaylistExpand();
            } else if ("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sync test as the loaded branch. An expanded list is not saved here, because
				// the expand request already asks the manager to save after expanding.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sync = false;
				}

			    Playlist.RepeatMode newRepeatMode = getRepeatMode();
			    Playlist.ShuffleMode newShuffleMode = getShuffleMode();
			    Playlist loaded = Audio543613_PlaylistManager.getCurrentPlaylist();
			    if (loaded != null) {
				    // set new playlist
				    playlist = loaded;
                    playlist.repeatMode = newRepeatMode;
				    playlist.shuffleMode = newShuffleMode;

				    syncServicePlaylist(playlist);

			        // update playlist adapter
		            refreshAdapter();
		            updateModeIcons();

			        if (sync) {
						// sync audio service to new playlist
				        audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
                    }
                }

		        // The refresh animation stops even when no playlist came back.
		        stopRefreshAnimation();
            } else if ("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
	            if (strStatus != null) {
		            // valueOf throws for a status name that is not a PlaylistStatus constant. Only
		            // an expansion error needs handling, to stop the refresh animation.
		            PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
		            // Status names are parsed with valueOf. Any status other than ERROR_EXPANDING
		            // is ignored.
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
	 * The pending playlist carries only the id, modes and owner. The manager fills its tracks from
	 * the resource arrays named in the extras and saves the result afterwards. The refresh
	 * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void startPlaylistExpand() {
	    Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543613.PlaylistManager.action.EXPAND", null,
			    getApplicationContext(), Audio543613_PlaylistManager.class);

		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);

		// The same key is used by the direct build in onCreate, so both paths label the list the
		// same way.
		final String playlistId = "Audio543613/playlist_124";
		builder.key = playlistId;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		final Playlist.ShuffleMode shuffleMode = getShuffleMode();
		builder.shuffleMode = shuffleMode;
		final Playlist.RepeatMode repeatMode = getRepeatMode();
		builder.repeatMode = repeatMode;
		final String playlistManagerId = getClass().getName();
		builder.ownerClassName = playlistManagerId;
		Playlist newPlaylist = builder.build();
		// Set before startService, so the manager finds the empty shell when it handles EXPAND.
		Audio543613_PlaylistManager.setCurrentPlaylist(newPlaylist);

	    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio543613_track_files);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio543613_track_titles);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio543613_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio543613_track_types);
	    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543613_playlist.json");
	    // Asks the manager to save after expanding. For that reason the expanded branch of the
	    // receiver does not call savePlaylist.
	    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
		// The animation starts right after the request and runs until the receiver stops it.
		startRefreshAnimation();
	}

	/**
	 * Holds the shuffle and repeat modes. This file is separate from the getPreferences store that
	 * holds the list scroll position and player state.
	 */
	private SharedPreferences getPrefs() {
		// MODE_PRIVATE keeps the file readable only by this app.
		return getSharedPreferences(
				"com.mivorio.dev712412.app984435.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Called from refreshAdapter, so each new playlist scrolls to the saved first row. 0 is used
	 * when nothing was saved.
	 */
	private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt(STATE_LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
    	        layoutManager.scrollToPosition(firstItem);
            }
        }
    }

	/**
	 * Runs on every pause and before a refresh. Together with the row index, it stores the player
	 * state name and the current index when a playlist exists.
	 */
	private void saveListScroll() {
	    if (layoutManager != null) {
		    // Falls back to the first row when no row is fully visible (NO_POSITION), so a valid
		    // index is always stored.
		    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (firstVisibleItem == RecyclerView.NO_POSITION) {
			    firstVisibleItem = 0;
            }
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		    if (prefs != null) {
			    SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null) {
	                editor.putInt(STATE_LIST_POSITION_KEY, firstVisibleItem);
					if (playlist != null) {
		                editor.putString(PLAYER_STATE_KEY,
								playlist.playerState.name());
		                // The current index is stored as is, -1 included.
		                editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
					editor.commit();
                }
            }
		}
	}

	/**
	 * Whenever preferences exist, the saved value (default OFF) is returned, so the playlist and
	 * service fallbacks apply only when getPrefs returns null.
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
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
	 * False without a service or playlist. Otherwise Playlist.isSamePlaylist decides, with the
	 * service's playlist as its argument.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns null only when getPrefs returns null. An unset key yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String str = prefs.getString(PLAYLIST_MODE_KEY,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored text is not a ShuffleMode name.
			mode = Playlist.ShuffleMode.valueOf(str);
		}
		return mode;
	}

	/**
	 * Works like readSavedShuffleMode, with OFF for an unset key.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String str = prefs.getString(REPEAT_MODE_KEY,
					Playlist.RepeatMode.OFF.name());
			// valueOf throws when the stored text is not a RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(str);
		}
		return mode;
	}

	/**
	 * -1 means the colour is taken from the toolbar theme's text colour. Without a toolbar theme,
	 * activeIconColor keeps its previous value. Inactive icons use the theme's secondary colour,
	 * or the active colour when there is no toolbar theme.
	 */
	private void applyTheme(int backgroundColor) {
		if (backgroundColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeIconColor = backgroundColor;
            }
        } else {
			activeIconColor = backgroundColor;
		}

        // Example: with no toolbar theme and an active colour of 0xdfffffff, the inactive colour
        // ends up equal to it, so both mode icons look alike.
        int myInactiveIconColor = activeIconColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The secondary colour is derived from the toolbar theme's context, with the active
			// colour passed in as the second argument.
			myInactiveIconColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), myInactiveIconColor);
        }

		inactiveIconColor = myInactiveIconColor;

		// These local lookups cover the controls only if the music_controls stub has already been
		// inflated, which onCreate does before calling this.
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		View currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			((TextView)currentTimeView).setTextColor(activeIconColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
	        prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
	        nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch each to active according to its mode.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
	        shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
	        repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        View totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            ((TextView)totalTimeView).setTextColor(activeIconColor);
        }
	}

    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        // -1 leaves the controls background as it is. The icon colour is always applied.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout controlsLayout =
                    findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        // The icon colour is passed through, so -1 here means the colour is taken from the toolbar
        // theme.
        applyTheme(iconColor);
    }

    /**
     * The menu group id names the action and the item id carries the track position.
     * onContextItemSelected decodes both. Groups 1..3 are also the ringtone types used by
     * requestStoragePermission.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        Playlist playlist = this.playlist;
        // A position outside the list adds no entries, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info. It is offered only when the item itself exists, because
                // the lookup needs it.
                menu.add(6, i, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Set when the cache connection arrives, and cleared on disconnect or in onStop. onStart binds
	 * the cache service whenever it is false.
	 */
	private boolean cacheBound;

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Item id -1 carries no track position, so it goes to the base class.
		if (itemId != -1) {
			AudioService audioService = this.audioService;
			// The group picks the action. The item id is the track position stored when the menu
			// was built.
			int group = menuItem.getGroupId();
			switch (group) {
				case 6: {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							// show track info
							pendingItem = item;
                            showDialog(DIALOG_GETTING_SHOUTCAST_INFO);
						}
					}
				}
				break;

                case 1: {
                    if (ringtoneEnabled) {
                        // On API 23 and above, writing system settings needs its own grant before
                        // the storage permission is asked for. requestSettingsPermission chains
                        // back into requestStoragePermission through onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                }
                break;

				case 2: {
					if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                }
                break;

				case 3: {
					if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                }
                break;

                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        Playlist playlist = Audio543613.this.playlist;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                // describeItem returns the listening_to text for the item, with
                                // its uri added for remote items.
                                String text = describeItem(item);
                                // Falls back to the label for selectedIndex when the description
                                // is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                                     LabelResolver.getLabel(this,
                                                                     selectedIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;

                // Groups 11..19 act on the cache or the playback of the track given by the item
                // id. Unknown groups go to the base class.
                default: {
	                Playlist playlist;
	                AudioItem item;
                    switch (group) {
	                    // Downloads the track and plays it once the download is done. The service
	                    // is told through a PendingIntent for the PLAY action, which carries a
	                    // second PendingIntent that reloads the saved playlist. Each PendingIntent
	                    // gets its own request code from IdGenerator, so the two are not merged
	                    // into one.
	                    case 11: {
                            Intent cacheIntent;

		                    playlist = Audio543613.this.playlist;
		                    if (playlist != null) {
								item = playlist.getItem(itemId);
								if (item != null && item.isDownloadable()) {
									if (!item.type.isLiveStream()) {
										int requestCode = IdGenerator.next();
										// The playlist id goes into the PLAY intent only when a
										// list exists. The other extras are always set.
										Playlist playlist2 = this.playlist;
										String title = item.title;
										Intent intent = new Intent(
												"com.mivorio.dev712412.app984435.audio.action.PLAY", null,
												Audio543613.this, AudioService.class);
										intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", itemId);
										intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
										if (playlist2 != null) {
											intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID",
													playlist2.id);
										}
										intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
												Audio543613_PlaylistManager.getPrefix());
										if (title != null && !title.isEmpty()) {
											intent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
										}
										Intent plIntent = Audio543613_PlaylistManager.createLoadIntent(Audio543613.this,
												"Audio543613_playlist.json");
										// This load intent is not sent from here. It travels as an
										// extra of the PLAY intent.
										PendingIntent postIntent = PendingIntent.getService(Audio543613.this,
												IdGenerator.next(),
												plIntent, 0);
										intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
												postIntent);
										PendingIntent pendingAction = PendingIntent.getService(Audio543613.this,
												requestCode,
												intent, 0);
										// A null PendingIntent is reported with a toast and no
										// download is started.
										if (pendingAction != null) {
											// A bound cache service is called directly. Otherwise
											// the same request goes out as a DOWNLOAD intent with
											// autoplay on.
											if (cacheService != null) {
												cacheService.download(item.uri,
														false, true, pendingAction);
											} else {
					                            cacheIntent = new Intent(
							                            "com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
							                            null, getApplicationContext(),
							                            AudioCacheService.class);
					                            cacheIntent.putExtra(
							                            "com.mivorio.dev712412.app984435.extra.FROM_URI",
							                            item.uri);
					                            cacheIntent.putExtra(
							                            "com.mivorio.dev712412.app984435.extra.AUTOPLAY",
							                            true);
					                            cacheIntent.putExtra(
							                            "com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT",
							                            pendingAction);
                                                startService(cacheIntent);
                                            }
											getEventName();
											getString(R.string.Audio543613_activity_title);
											Analytics.trackEvent("Audio", "Play", "Audio543613");
                                        } else {
											Toast.makeText(
													Audio543613.this,
													R.string.error_unable_to_start_audio_service,
													Toast.LENGTH_LONG)
													.show();
										}
									}
								}
							}
	                    }
	                    break;

	                    // Queues a download without autoplay. Live streams are never queued.
	                    case 12: {
							Intent cacheIntent;

		                    playlist = Audio543613.this.playlist;
		                    if (playlist != null) {
								item = playlist.getItem(itemId);
								if (item != null && item.isDownloadable()) {
									if (!item.type.isLiveStream()) {
	                                    AudioCacheService cacheService =
				                                    Audio543613.this.cacheService;
	                                    // A bound cache service queues the download directly.
	                                    // Otherwise a DOWNLOAD intent with autoplay off carries
	                                    // the uri.
	                                    if (cacheService != null) {
	                                        cacheService.enqueueDownload(item.uri);
	                                    } else {
		                                    cacheIntent = new Intent(
				                                    "com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
				                                    null, getApplicationContext(),
				                                    AudioCacheService.class);
		                                    cacheIntent.putExtra(
				                                    "com.mivorio.dev712412.app984435.extra.FROM_URI",
				                                    item.uri);
		                                    cacheIntent.putExtra(
				                                    "com.mivorio.dev712412.app984435.extra.AUTOPLAY",
				                                    false);
                                            startService(cacheIntent);
									    }
                                    }
                                }
	                        }
	                    }
	                    break;

	                    // Cancelling a download needs the bound cache service. Without it the
	                    // request is dropped.
	                    case 13: {
		                    playlist = Audio543613.this.playlist;
		                    if (playlist != null) {
	                            AudioCacheService cacheService =
			                            Audio543613.this.cacheService;
	                            if (cacheService != null) {
									item = playlist.getItem(itemId);
									if (item != null) {
		                                cacheService.cancelDownload(item.uri);
									}
								}
							}
	                    }
	                    break;

	                    // Both groups start playback at the given position and log a play event.
	                    case 14:
	                    case 15: {
		                    int position = itemId;
		                    playTrack(position);
		                    getEventName();
		                    getString(R.string.Audio543613_activity_title);
		                    Analytics.trackEvent("Audio", "Play", "Audio543613");
	                    }
	                    break;

	                    // Pause and stop (17) act only when the track is the current one of the
	                    // playlist the service is playing.
	                    case 16: {
		                    if (audioService != null) {
			                    playlist = Audio543613.this.playlist;
			                    // The track must be the current index of this list while the
			                    // service plays this list. Otherwise the pause request is not
			                    // sent.
			                    boolean sync = playlist != null &&
					                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
					                    playlist.isCurrentIndex(itemId);
			                    if (sync) {
				                    audioService.startIndex = 0;
					                // Autoplay is turned off before the pause intent, as in every
					                // handover.
					                audioService.setAutoPlay(false);
					                Intent intent = new Intent(
							                audioService.getPauseAction(),
							                null, Audio543613.this,
							                audioService.getClass());
					                startService(intent);
				                }
			                }
		                }
	                    break;

	                    case 17: {
                            if (audioService != null) {
	                            playlist = Audio543613.this.playlist;
	                            // The same current-track test as pause. Only a match sends the
	                            // service's stop action.
	                            boolean sync = playlist != null &&
			                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
			                            playlist.isCurrentIndex(itemId);
                                if (sync) {
		                            audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
		                            Intent intent = new Intent(
				                            audioService.getStopAction(),
				                            null, Audio543613.this,
				                            audioService.getClass());
                                    startService(intent);
	                            }
	                        }
	                    }
	                    break;

	                    // For the current track of the playing list, playback also seeks to 0. The
	                    // cached item size is reset to 0 in both cases and the list is redrawn.
	                    case 18: {
							boolean dirty = false;
							playlist = Audio543613.this.playlist;
			                if (audioService != null && playlist != null) {
								boolean sync =
										playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(itemId);
								if (sync) {
						            audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									audioService.seekTo(0);
				                    // The cached size is reset through the cache service, and only
				                    // when it is bound.
				                    if (cacheService != null) {
					                    cacheService.setItemSize(
							                    playlist.getItemUri(itemId), 0);
				                    }
									dirty = true;
								} else if (cacheService != null) {
									cacheService.setItemSize(
											playlist.getItemUri(itemId), 0);
									dirty = true;
								}

								if (dirty) {
									// Rows are redrawn so the reset position shows at once.
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
		                    }
	                    }
	                    break;

	                    // Deletes the cached file through the bound service or, if unbound,
	                    // through a DELETE intent.
	                    case 19: {
		                    // delete downloaded file
		                    playlist = Audio543613.this.playlist;
		                    if (playlist != null) {
								item = playlist.getItem(itemId);
								if (item != null) {
									// Without a bound cache service the deletion goes out as a
									// DELETE intent with the uri.
									if (cacheService == null) {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev712412.app984435.extra.FROM_URI",
                                                item.uri);
                                        startService(cacheIntent);
                                    } else {
                                        cacheService.deleteItem(item.uri);
                                    }
                                }
                            }
	                    }
						break;

                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                    }
                }
				break;
			}
			// Every group handled above ends here and reports the item as consumed.
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE rules the ringtone
        // out.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount returns false, which blocks setting a sound.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio543613_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision comes from the shared static adGate.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions (such as RecyclerView.NO_POSITION) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio543613_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543613");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    // Needed before onStart, which registers the receivers with it.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio543613_activity_title);

        // The controls come from a ViewStub. If inflation yields no view, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
			// setInflatedId(-1) leaves the inflated root with the id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
	        View view = stub.inflate();
	        if (view == null) {
		        stub.setVisibility(View.GONE);
            }
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			// The activity handles all control clicks in onClick and tells them apart by view id.
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

        final ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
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

        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of itself when item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    boolean needLoadPlaylist = false;
	    if (savedInstanceState != null) {
		    // ShowingTrackInfo restores trackInfoReady, so an info dialog that was open at save
		    // time is rebuilt from the saved texts.
		    trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
		    // A lookup that was running when the activity was torn down is resumed, and the
		    // playlist load below then passes 0 for the maximum age.
		    needLoadPlaylist = pendingItem != null;

		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
	            setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

	    Intent intent = getIntent();
	    // Only a fresh launch reads AutoPlayTrack, so a recreated activity does not replay it.
	    if (intent != null && savedInstanceState == null) {
			// get autoplay track index if present
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

		    intent.getBooleanExtra("fromNotification", false);
	    }

	    // Autoplay from the first track is off at creation; only an explicit AutoPlayTrack from
	    // the intent starts playback.
	    autoPlayPending = false;

	    // load playlist if expandable, else build it from resources
	    if (!Audio543613_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable =
				    Playlist.isExpandable(this, R.array.Audio543613_track_types,
						    R.array.Audio543613_track_files);
		    if (playlistExpandable) {

			    // load playlist from cache
			    needRefreshAction = true;
			    // 86400000 ms is 24 hours. 0 is passed while a track-info lookup is pending or its
			    // dialog is showing.
			    loadPlaylist(!needLoadPlaylist && !trackInfoReady ? 86400000L : 0);
			} else {
				// A non-expandable list is built synchronously from the resource arrays, so no
				// refresh action is offered.
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);

				final String playlistId = "Audio543613/playlist_124";
				builder.key = playlistId;
				builder = builder.addTracks(this,
                                  R.array.Audio543613_track_files,
                                  R.array.Audio543613_track_titles,
                                  R.array.Audio543613_track_descriptions,
                                  R.array.Audio543613_track_types);
				final Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.expandMode = expandMode;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				builder.shuffleMode = shuffleMode;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				builder.repeatMode = repeatMode;
				final String playlistManagerId = getClass().getName();
				builder.ownerClassName = playlistManagerId;
				// The built list is shown at once through refreshAdapter.
				playlist = builder.build();
			    refreshAdapter();
		    }
        } else {
			// A restored instance keeps its saved expandable flag. Only a fresh start recomputes
			// it.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio543613_track_types,
								R.array.Audio543613_track_files);
				needRefreshAction = playlistExpandable;
            }

			// A restored activity shows the refresh animation again if an expansion is still
			// running.
			if (Audio543613_PlaylistManager.isExpanding(this)) {
				// show refresh animation while expanding
				startRefreshAnimation();
			}
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Automatically load ad for audio activity
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    // save display rotation
	    final WindowManager windowManager =
			    (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    final Display display = windowManager.getDefaultDisplay();
	    if (display != null) {
		    // The display rotation is stored when the activity is created.
		    rotation = display.getRotation();
	    }

	    // Runs last, so the inflated controls exist when they are tinted.
	    applyTheme(-1);
    }

    private int rotation = -1;

    /**
     * The view is looked up once and kept, as in setTotalTime and setTrackTitle.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is stored even when the view is missing. It is saved in the instance state and
     * compared against no_track elsewhere.
     */
    private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop nulls it. The controls are live
     * only while the service is playing this activity's playlist; otherwise everything is reset to
     * "0:00" and no_track.
     */
    private void updateControls() {
	    seekBar = findViewById(R.id.seekbar);

	    if (seekBar != null) {
	        if ((audioService != null) && isPlayingThisPlaylist()) {
		        seekBar.setEnabled(true);

	            if (audioService.isPrepared()) {
	                // The bar's range is the track duration, so the positions from getPosition map
	                // directly onto it.
	                seekBar.setMax(audioService.getDuration());

		            // The title is replaced by the service text only when it is unset or still
		            // shows no_track, so a newer broadcast title is not overwritten.
		            if (trackTitleView == null || statusText == null ||
				            statusText.equals(getString(R.string.no_track))) {
			            // The now-playing text replaces the title only under the condition above.
			            setTrackTitle(audioService.getNowPlayingText());
		            }

		            int position = audioService.getPosition();
		            if (position != -1) {
			            seekBar.setProgress(position);
			            setCurrentTime(TimeFormatter.format(position));
		            } else {
			            seekBar.setProgress(0);
			            setCurrentTime("0:00");
		            }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTime((duration != -1)
                            ? TimeFormatter.format(duration) : "0:00");

		            if (audioService.isPlaying()) {
						// Starts the once-a-second updater only while the service is playing.
						seekBar.postDelayed(progressUpdater,  1000);
		            }
	            } else {
		            // A track that is not yet prepared shows an empty bar and keeps the old times.
		            seekBar.setProgress(0);
	            }

	            // A new listener is set on every call and replaces the previous one.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// A drag on the bar always moves the time label, but seeks only while this
						// playlist is the one playing.
						if (fromUser && audioService != null) {
							// user moved seek bar
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

		        boolean playing = audioService.isPlaying();
		        updatePlayPauseButtons(playing);
	        } else {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);
		        updatePlayPauseButtons(false);
		        setCurrentTime("0:00");
		        setTotalTime("0:00");
		        // With no track of this list active, the title goes back to no_track and blinking
		        // stops.
		        setTrackTitle(getString(R.string.no_track));
		        stopBlinking();
		        // Rows are redrawn when the controls are reset.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
			        adapter.notifyDataSetChanged();
				}
	        }
	    }
    }

	/**
	 * Before API 23 this permission is granted at install, so it always counts as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
	}

    /**
     * Stores type and position, then sends the user to the system settings screen. Request code 50
     * is matched in onActivityResult.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                                // The result comes back to onActivityResult under request code 50.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // A grant continues with the storage permission for the same track. A refusal
                // drops the pending request.
                if (canWriteSettings()) {
                    // Both fields must still hold a request. A dismissed rationale resets them to
                    // -1.
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestStoragePermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
        }
        // The base class also receives every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a telephony device. SetRingtoneService does the rest.
     */
    private void setAsRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = Audio543613.this.playlist;
            if (playlist != null) {
				// A position outside the list yields no item and leads to the error toast below.
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Audio543613.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio543613.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio543613.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
						intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        startService(intent);
                    }
                } else {
					Toast.makeText(
                            Audio543613.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
	            Toast.makeText(
			            Audio543613.this, R.string.error_no_playlist,
			            Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio543613.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the controls from service broadcasts. A state change also redraws every row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

	        // Broadcasts about another activity's playlist are ignored, so these controls only
	        // follow their own list.
	        if (!isPlayingThisPlaylist()) {
				return;
            }

            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra(
                        "com.mivorio.dev712412.app984435.extra.STATE");
	            intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

	            // valueOf throws when the state extra is missing or is not a PlaybackState name.
	            switch (AudioService.PlaybackState.valueOf(strState)) {
					case Preparing:
						if (audioService != null) {
							// During Preparing the title takes the service's now-playing text and
							// the pause button shows before playback starts.
							setTrackTitle(audioService.getNowPlayingText());
	                    }
						updatePlayPauseButtons(true);
                        stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
                        break;

					case Stopped:
						if (seekBar == null) {
							// seekBar can be null after onStop until updateControls runs again, so
							// it is looked up here.
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
                        stopBlinking();
						// On stop the title is cleared unless it already shows no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
                        }
						break;

					case Playing:
						// Playing runs the full updateControls, which also restarts the progress
						// updater.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						// Paused shows play and starts blinking the elapsed time.
						updatePlayPauseButtons(false);
	                    startBlinking();
                        break;

					default:
						break;
                }

	            // Every state change redraws the rows, which show per-track state.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
	            }
            } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
	                // Defaults to 0 when the extra is missing.
	                int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra(
                        "com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text is blanked unless
                // the title already shows no_track.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					s = "";
				}

				setTrackTitle(s);
            } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
	            String error = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
	            // A non-null error message replaces the title text. A missing message leaves the
	            // title unchanged.
	            if (error != null) {
		            setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
	    // The scroll position is saved on every pause, so refreshAdapter can restore it.
	    saveListScroll();
	    // Cleared on every pause. Only onRetainCustomNonConfigurationInstance sets it.
	    retainingConfig = false;
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * The local index is set before the adapter lookup. An index with no adapter item returns
     * without contacting the service.
     */
    private void playTrack(int index) {

		// play the selected track
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
        }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter's item, not the playlist's, decides whether playback starts.
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item == null) {
			return;
		}
        if (audioService != null) {
            // The local list is always handed to the service before playing, and replaces whatever
            // list it had.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
        	Intent intent = new Intent(audioService.getPlayAction(), null,
        	        Audio543613.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
	        startService(intent);
	        // The title view is dropped, so the next setTrackTitle looks it up again.
	        this.trackTitleView = null;

	        // When not yet bound, the same PLAY intent is also used to bind, so onServiceConnected
	        // updates the controls.
	        if (!serviceBound) {
		        bindRequested = true;
		        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            } else {
                updateControls();
            }
        }
    }

	private String getRingtoneTypeName(final int type) {
		int resId;
		switch (type) {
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
				// Only the three RingtoneManager types have a name; any other value throws.
				throw new IllegalArgumentException(
						"Invalid type: " + Integer.toString(type));
		}

		return getString(resId);
	}

    private static String getEventName() {
        // Builds "audio_event".
        return  "Audio".toLowerCase() + "_event";
    }

	/**
	 * Keys in the activity's own getPreferences store.
	 */
	private static final String STATE_LIST_POSITION_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Keys in the getPrefs store for the saved modes.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar when enabled. Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// The refresh action exists only for expandable playlists. A start that was asked for
		// before the menu existed runs here.
		if (needRefreshAction) {
			// The refresh item is kept so the animation helpers can expand or collapse it later.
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
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "shuffle on" entry.
                MenuItem sub = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem sub = null;
			    Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        sub = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        sub = subMenu.findItem(R.id.repeat_mode_all);
                        break;
	                // Any other value checks the "off" entry.
	                default:
                        sub = subMenu.findItem(R.id.repeat_mode_off);
	                    break;
                }
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Creates the adapter on first use, and otherwise swaps its playlist. It then restores the
	 * scroll position and handles a pending autoplay.
	 */
	private void refreshAdapter() {
		RecyclerView rv = recyclerView;
		if (rv == null) {
			return;
		}

        if (rv.getAdapter() == null) {
            // The activity serves as both the context-menu listener and the item-click listener.
            rv.setAdapter(new PlaylistAdapter(this, Audio543613.this,
		                Audio543613.this, playlist,
		                R.layout.audio_list_row_audio543613));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)rv.getAdapter();
			if (adapter != null) {
                adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

        // Autoplay starts only when the service is stopped, or paused on a list that does not
        // match this one, so a track the user is listening to is not cut off. The requested track
        // is consumed either way.
        if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// autoplay selected track if the service is stopped or
				// paused on another playlist
				boolean sameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameTrackList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// No autoplay was requested, so autoPlayPending stays false.
				if (!autoPlayPending) {
					return;
				}
	            // start playing new playlist at the first track
				boolean sameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameTrackList) {
					playTrack(0);
				}
			}
		    autoPlayPending = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist playlist = this.playlist;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // goto_current_track only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.refresh: {
	            // refresh playlist
	            saveListScroll();
	            startPlaylistExpand();

	            // Analytics
	            getEventName();
	            getString(R.string.Audio543613_activity_title);
	            Analytics.trackEvent("Audio", "Refresh", "Audio543613");
	            Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
            }
            break;

            // Repeat entries do nothing without a playlist and leave handled false, so the base
            // class sees them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.share: {
	            String text = "";
                // Share text prefers the service's now-playing text plus the uri of a web item.
                // Next comes the local current item, then the label for selectedIndex.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
			                    !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        // Only remote items add their uri, after a space when text is already
                        // present.
                        if (item2.isRemote()) {
	                        if (text.length() > 0) {
		                        text += " ";
	                        }
                            text += item2.uri;
                        }
                    }

	            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
		            // The local path uses describeItem for the list's current item.
		            text = describeItem(playlist.getCurrentItem());
				}

	            if (text.length() == 0) {
		            // Last resort: the label for selectedIndex, wrapped in listening_to.
		            text = getString(R.string.listening_to,
				            LabelResolver.getLabel(this, selectedIndex));
	            }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            // The shuffle entries leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

	        case R.id.stop: {
		        // Stop is sent only with a service, but the entry counts as handled either way.
		        if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(),
				            null, Audio543613.this, audioService.getClass());
		            startService(intent);
                }

		        handled = true;
	        }
	        break;

	        default:
		        break;
        }
        // Unhandled entries reach the base class.
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			// Only a lookup in progress saves its item. An absent key restores pendingItem as null
			// in onCreate.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoReady);
        // The scroll offset is read only while the info dialog is up; otherwise the last stored
        // value is saved.
        if (trackInfoReady && trackInfoView != null) {
	        View v = trackInfoView.findViewById(R.id.scrollview);
	        if (v != null) {
		        trackInfoScrollY = v.getScrollY();
		        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// statusText is saved even when it is null.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		// Retaining a configuration instance marks retainingConfig until the next pause.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable list re-expands it if the last status was EXPANDED. A SAVED
		// status reloads the file with the 24-hour age limit.
		if (playlistExpandable) {
			// Ads are reset before the list is refreshed.
			AdManager.reset();

			PlaylistStatus status = Audio543613_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// expand playlist
				startPlaylistExpand();
				// Expanding replaces loading, so the return skips the load below.
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
    public final void loadAds() {
        super.loadAds();
        // The base class loads first, then the banner goes into contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Nulled in onStop. updateControls and the Stopped broadcast look it up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled after each play request and in onStop, so setTrackTitle looks it up again.
	 */
	private TextView trackTitleView;
	/**
	 * Found once by onCreate or updatePlayPauseButtons and then kept.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the local list to the service and starts at its current index, or
					// at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio543613.this, audioService.getClass());
		            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX",
				            (playlist != null) ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
	                startService(intent);
		            getEventName();
		            getString(R.string.Audio543613_activity_title);
		            Analytics.trackEvent("Audio", "Play", "Audio543613");
                }
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio543613.this, audioService.getClass());
		            startService(intent);
                }
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
				            Audio543613.this, audioService.getClass());
		            startService(intent);
                }
			} else if (id == R.id.prev) {
				// When the service plays another list, prev and next only move this list's cursor
				// and redraw; nothing plays.
				if (isPlayingThisPlaylist()) {
					// isPlayingThisPlaylist has already made sure audioService is non-null here.
					Intent intent = new Intent(audioService.getPrevAction(), null,
							Audio543613.this, audioService.getClass());
                    startService(intent);
				} else {
					if (playlist != null) {
						// The local cursor moves back and the rows are redrawn to show the new
						// position.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Audio543613.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
                }
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
				            Audio543613.this, audioService.getClass());
	                startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Audio543613.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
                }
			}
			else if (id == R.id.indicator_shuffle)
			{
                // The toggle reads the effective mode, so it flips the stored preference. SHUFFLE
                // and any mode other than SEQUENTIAL switch to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
			}
            else if (id == R.id.indicator_repeat)
			{
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode mode = getRepeatMode();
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
                    default:
                        break;
                }
			}
		}
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				// Each section (artist, album, year, stream info, description) is shown only when
				// its text is non-empty.
				if (trackInfoReady && trackInfoView != null) {
					TextView titleTextView = trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title =
								(trackInfoTitle != null && trackInfoTitle.length() > 0)
										? trackInfoTitle
										: getString(R.string.track_has_no_title);
						titleTextView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore scroll position
							final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted, so the scroll runs after the dialog has laid out its
								// content.
								sv.post(new Runnable() {
									@Override
									public void run() {
										// trackInfoScrollY is read when the posted runnable runs,
										// not when it is queued.
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
						if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
					}
				}
				break;
			case DIALOG_GETTING_SHOUTCAST_INFO:
				// The item chosen in the context menu, or restored from the saved state.
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream whose uri equals lastBadHtml skips the network fetch and shows
					// the item without stream info.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							// Results come back through the listener. A result goes on to
							// showTrackInfo.
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio543613TrackInfoDownloadListener(this, item));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							// Called directly here. showTrackInfo posts its dialog work, so that
							// work runs after onPrepareDialog returns.
							showTrackInfo(item, TrackMetadata2.empty());
						}
					} else {
						pendingItem = item;
						// Asset and non-stream uri reads share one metadata callback, which fills
						// the fields and swaps the dialogs.
						MetadataCallback callback = new Audio543613TrackInfoMetadataCallback(this, item);

						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String assetPath = item.uri;
								// A playlist folder prefixes the asset path, e.g. folder "audio"
								// and uri "a.mp3" open "audio/a.mp3".
								String assetFolder = (playlist != null) ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetPath = assetFolder + "/" + assetPath;
								}

								// openFd throws for a missing asset and also for one stored
								// compressed.
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								Handler handler = this.handler;
								if (handler != null) {
									// The fallback is posted, so the dialogs change after
									// onPrepareDialog has finished.
									handler.post(new Audio543613TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							// Other non-stream items are read from their uri by StreamInfoTask
							// with the same callback.
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item there is nothing to look up, so the progress dialog is
					// removed and a toast shown on the next loop pass.
					if (handler != null) {
						handler.post(new Audio543613TrackInfoUnavailableRunnable(this));
					}
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
				// can reach its children.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);
				builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog by button or cancel stops onSaveInstanceState
								// from saving it as open.
								trackInfoReady = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoReady = false;
							}
						});
				dialog = builder.create();
				break;

			case DIALOG_GETTING_SHOUTCAST_INFO:
				// A removed managed dialog is discarded, so each showDialog(3) after a
				// removeDialog creates a new one and onPrepareDialog starts a new lookup.
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the lookup, so its result
						// never opens the info dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_SHOUTCAST_INFO);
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
	public void onDestroy() {
		// Cancels a lookup still running and drops the service reference before the activity goes
		// away.
		TrackInfoTask task = trackInfoTask;
		if (task != null) {
			task.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		// The blink timer is stopped directly, even when no time view exists.
		blinkTimer.stop();
		// From here on every audioService use sees null.
		audioService = null;

		super.onDestroy();
	}
}
