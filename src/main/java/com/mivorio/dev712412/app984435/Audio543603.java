/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies. The playlist is
 * built straight from string-array resources, or, when those resources make it expandable, it
 * comes from the Audio543603_PlaylistManager service, which loads, expands and saves it and
 * reports back by local broadcast to PlaylistManagerReceiver. The activity and the service can end
 * up sharing one Playlist instance, and many actions first check isPlayingThisPlaylist so that
 * playback started from another playlist is left alone. onStart binds both services and registers
 * the receivers; onStop saves an expandable playlist, then unbinds and unregisters them. A
 * per-track context menu sets ringtones behind write-settings and storage permission steps, shares
 * tracks, manages downloads and opens a track info dialog that background tasks fill.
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

import java.io.File;
import java.io.IOException;

public class Audio543603 extends MivorioActivity
						implements View.OnClickListener,
									PlaylistAdapter.ContextMenuListener,
									PlaylistAdapter.ItemClickListener {
	/**
	 * Bundle key under which lastBadHtml is written in onSaveInstanceState and read back in
	 * onCreate, so the value outlives activity recreation.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * File name passed as the FILENAME extra for save, load and expand requests and to
	 * createLoadIntent, so every path reads and writes the same saved playlist.
	 */
	private static final String SAVED_PLAYLIST_NAME = "Audio543603_playlist.json";

	// group ids for the context menu; the ringtone groups double as permission request codes
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	/**
	 * Group ids from SHOW_TRACK_INFO onwards are read back with MenuItem.getGroupId in
	 * onContextItemSelected, which switches on them; the item id of each entry carries the track
	 * index instead.
	 */
	private static final int SHOW_TRACK_INFO = 6;
	private static final int DOWNLOAD = 11;
	private static final int DOWNLOAD_NEXT = 12;
	private static final int STOP_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int PLAY_SELECTED = 15;
	private static final int PAUSE_SELECTED = 16;
	private static final int STOP_SELECTED = 17;
	private static final int RESET_SELECTED = 18;
	private static final int DELETE_CACHED_FILE = 19;

	// dialog id's
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Dialog ids go only to showDialog, removeDialog, onCreateDialog and onPrepareDialog, so
	 * sharing numeric values with the context menu group ids causes no clash.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen started with startActivityForResult;
	 * onActivityResult matches on it. It sits apart from the values 1 to 3, which are runtime
	 * permission request codes.
	 */
	private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * 24 * 60 * 60 * 1000 = 86400000, passed as the MAX_AGE_MILLISECS extra when loading the saved
	 * playlist from onCreate and onRestart.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this activity asks the same gate in shouldShowAds.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/**
	 * Set by applyColors only when a background colour other than -1 is supplied; it is then
	 * painted onto the music controls bar.
	 */
	private int musicControlsColor;
	/**
	 * Mirrors the last text given to setTrackTitle. It is saved as "StatusText", and several
	 * places compare it with the no_track string to decide whether the title may be replaced or
	 * blanked.
	 */
	private String currentTrackName;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; until the first
	 * connection it is null, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so that no reconciliation pass keeps running against unbound
	 * services.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog for DIALOG_SHOW_TRACK_INFO; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * These fields hold the track info dialog's text. showTrackInfo fills them, onPrepareDialog
	 * copies them into the view, and the bundle carries them across recreation so a dialog rebuilt
	 * by the system shows the same content at the same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to start the fetch, cleared
	 * on result, cancel or failure, and saved as "GettingTrackInfo" so onCreate knows a fetch was
	 * under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isDifferentFromLastBad; volatile, so a write made on any
	 * thread is seen by reads on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe an expandable playlist. It decides whether onCreate
	 * loads through the playlist manager, whether onRestart reloads or re-expands, and whether
	 * onStop saves. It is also kept in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView and onServiceConnected play track 0 once both the playlist and
	 * the service are present, then clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshInProgress records a request to show refresh progress made while refreshMenuItem did
	 * not yet exist; onCreateOptionsMenu replays it once the item is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * kept in the bundle.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own instance
	 * when both hold the same playlist, after which changes made here are seen by the service as
	 * well.
	 */
	private Playlist playlist;
	private PendingAction cacheObserver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 in this class and is passed to LabelResolver.getLabel when the share text would
	 * otherwise be empty.
	 */
	int playingIndex = -1;
	/**
	 * Remember which ringtone action (group id 1 to 3) and which track are waiting on a permission
	 * step, because the answer arrives later in onActivityResult or onRequestPermissionsResult. -1
	 * means nothing is pending; each outcome resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use and reused, so showToast changes the text of one Toast instead of
	 * stacking a new one per message.
	 */
	private Toast toast = null;

	/**
	 * Starting tint values, kept until applyThemeColors assigns colours from the theme or from
	 * applyColors.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * bindRequested stops onStart from issuing a second bindService while the first connection is
	 * still pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected,
	 * so an entry is acted on only when its flag is still set.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	private boolean titleVisible = false;

	/**
	 * Created when the activity is constructed, so posts run on the main thread; showTrackInfo and
	 * onPrepareDialog use it to do dialog work outside the current call.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh launch, -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect the activity takes the service reference, refreshes the controls, then reconciles
	 * playlists. If the service holds the same playlist, the activity adopts the service's
	 * instance and hands it to the adapter. If the service holds none or an empty one, the
	 * activity's playlist is handed over. After that, a pending auto-play request is served and
	 * the mode indicators are redrawn.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackControls();
			logMissingSeekBar();

			// Restarts the paused-time blink, which onStop stops, when playback of this playlist
			// is paused at connect time.
			if ( audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused ) {
				startTitleBlink();
			}

			// A null playlist means loading is still under way; PlaylistManagerReceiver does the
			// reconciliation once the playlist arrives.
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					// A different non-empty playlist in the service is left untouched, so playback
					// started from elsewhere continues.
					if ( playlist.isSamePlaylist(servicePlaylist) ) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// syncCacheStatus returns false, so this turns auto play off on the
						// service.
						audioService.setAutoPlay(syncCacheStatus());
						syncCacheStatus();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(syncCacheStatus());
				}
				syncCacheStatus();

				// An explicit track index takes priority over autoPlayPending; both are cleared so
				// the request runs only once per connection.
				if ( autoPlayTrack >= 0 ) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending ) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here; the audioService reference is left as it was.
			serviceBound = false;
		}
	};

	/**
	 * On each connect the cache service first selects "audio_cache.dat" and then loads and merges
	 * this activity's "Audio543603_cache.dat" into it, in that order, before the cache status is
	 * refreshed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// selectCache is called before loadAndMerge on every connection.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio543603_cache.dat");
			syncCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
			syncCacheStatus();
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies titleVisible and then flips it. For example, false hides the time
			// and sets it to true, so the next tick shows the time again.
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while playing. It reposts itself only when isPlaying is
	 * true, so the loop stops by itself after a pause or stop, and updatePlaybackControls restarts
	 * it. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						// Here position is -1, which the seek bar receives unchanged, while the
						// label is set to "0:00".
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				logMissingSeekBar();
			}
		}
	};

	/**
	 * If the menu item does not exist yet, refreshInProgress stays true and onCreateOptionsMenu
	 * expands the item later; once the item is expanded the flag is cleared.
	 */
	private void expandRefreshAction() {
		refreshInProgress = true;
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not replay
	 * a finished refresh.
	 */
	private void collapseRefreshAction() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks the seek bar up again each time, since onStop sets it to null. With the service
	 * playing this playlist, it enables the bar, fills time and title from the service and
	 * installs the drag listener. Otherwise it disables the bar, resets times and title to their
	 * empty values and stops the blink.
	 */
	private void updatePlaybackControls() {
		seekBar = findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( audioService != null && isPlayingThisPlaylist() ) {
				// if we can get position and duration, start updating the seek bar
				seekBar.setEnabled(true);
				if ( audioService.isPrepared() ) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// name is set or the placeholder is showing. playTrack clears trackTitleView
					// to force this refresh for a newly chosen track.
					if ( trackTitleView == null ||
							currentTrackName == null ||
							currentTrackName.equals(getString(R.string.no_track)) ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					// progressUpdater will keep the seekBar up to date
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					// if we don't know the position and duration, set them to zero
					seekBar.setProgress(0);
				}
				// Only user drags act. The seek is sent only if the service is still on this
				// playlist when the drag happens, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if ( fromUser && audioService != null ) {
							if ( isPlayingThisPlaylist() ) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle path: no service, or the service is on another playlist.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

			// Rebinds every row so row state tied to playback is redrawn.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist, which must happen before startService. Completion is reported as a
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.action.SAVE", null,
				this, Audio543603_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
		Audio543603_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The time view is forced visible because the blink may have stopped while the view was
	 * hidden.
	 */
	private void stopTitleBlink() {
		if ( blinkHelper != null && currentTimeView != null ) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
		if ( blinkHelper != null ) {
			blinkHelper.start();
		}
	}

	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "Song",
	 * artist "A", no album and year "1999" give "Song (A, 1999)". A remote item gets " " and its
	 * uri appended. Without a title the uri alone is used. The text then goes through the
	 * listening_to format string, and a null item formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if ( item != null ) {
			if ( item.title != null && item.title.length() > 0 ) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				// The brackets are added only when at least one of artist, album or year is
				// non-empty.
				if ( showArtist || showAlbum || showYear ) {
					title += " (";
					if ( showArtist ) {
						title += artist;
						if ( showAlbum ) {
							title += (", " + album);
						}
						if ( showYear ) {
							title += (", " + year);
						}
					}
					else if ( showAlbum ) {
						title += album;
						if ( showYear ) {
							title += (", " + year);
						}
					}
					else if ( showYear ) {
						title += year;
					}
					title += ")";
				}
				// For remote items the uri is appended so the shared text carries a playable
				// address.
				if ( item.isRemote() ) {
					if ( title.length() > 0 ) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			}
			else {
				// With no title but a uri, the uri is used; with neither, text stays empty.
				if ( item.uri != null && item.uri.length() > 0 ) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on NOT_LOADED,
	 * PlaylistManagerReceiver falls back to expandPlaylist. onCreate passes 0 instead of one day
	 * when the track info dialog is showing or pending.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.action.LOAD", null,
				this, Audio543603_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives an item and its fetched metadata. The task and pending item are cleared at once,
	 * while removing the progress dialog, filling the fields and showing the info dialog are
	 * posted to the handler so they run on the main thread in a later loop pass.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String newline = System.getProperty("line.separator");
					// Metadata is used only when non-null and not the same object as
					// TrackMetadata2.empty(), which onPrepareDialog passes when it has nothing to
					// fetch.
					if ( metadata != null && metadata != TrackMetadata2.empty() ) {
						trackInfoTitle = item.title;
						String metadataTitle = metadata.getSongTitle();
						if ( metadataTitle.length() > 0 ) {
							trackInfoTitle += (newline + newline + metadataTitle);
						}

						// A non-zero status reads as online; the listener counts and bitrate
						// follow on separate lines.
						trackInfoShoutcast = (metadata.status != 0 ?
												getString(R.string.metadata_status_online) :
												getString(R.string.metadata_status_offline));
						trackInfoShoutcast += (newline + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners));
						trackInfoShoutcast += (newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						trackInfoShoutcast += (newline + getString(R.string.metadata_max_listeners, metadata.maxListeners));
						trackInfoShoutcast += (newline + getString(R.string.metadata_bitrate, metadata.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared here, so onPrepareDialog hides those rows
					// for any info shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which copies the fields above into the
					// view, so they must be set before this call.
					showDialog(DIALOG_SHOW_TRACK_INFO);

					if ( isDifferentFromLastBad(item.uri) ) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
	 * other mode reset the drawable and use the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			int filterColor;
			switch ( newShuffleMode ) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filterColor = secondaryColor;
				break;
			case SHUFFLE:
				filterColor = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, persists it under
	 * PLAYLIST_MODE and redraws the indicator. A non-empty toastMessage is shown; the options menu
	 * passes null to stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
		if ( playlist != null ) {
			playlist.shuffleMode = newShuffleMode;
			if ( newShuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = newShuffleMode;
			if ( newShuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				// if servicePlaylist has different order from the playlist...
				boolean orderIsDifferent;
				// The service playlist is reshuffled only when hasSameOrder reports an order
				// different from the just-shuffled local playlist, so one that already matches is
				// not shuffled a second time.
				if ( playlist != null ) {
					orderIsDifferent = !servicePlaylist.hasSameOrder(playlist);
				}
				else {
					// if there is no local playlist, we already know the order is different
					orderIsDifferent = true;
				}
				if ( orderIsDifferent ) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newShuffleMode);

		// commit writes synchronously, so getShuffleMode reads the new value straight away.
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if ( toastMessage != null && toastMessage.length() > 0 ) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS and ONE_TRACK end with the accent
	 * tint, and OFF and any other mode with the secondary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if ( imageView != null ) {
			int filterColor = 0;
			switch ( newRepeatMode ) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				filterColor = secondaryColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				filterColor = accentColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				filterColor = accentColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				filterColor = secondaryColor;
				imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, persists it under REPEAT_MODE for
	 * getRepeatMode, and redraws the indicator.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
		if ( audioService != null ) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIndicator(newRepeatMode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if ( toastMessage != null && toastMessage.length() > 0 ) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener serves both buttons and must tell them apart by its which argument; the cancel
	 * listener covers back and outside touches, which press neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is shown: pause only while playing is true and the service is
	 * on this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean actuallyPlaying = playing && isPlayingThisPlaylist();

		if ( playButton == null ) {
			playButton = findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( actuallyPlaying ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( actuallyPlaying ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False with no cache service or a null or empty name; otherwise it checks that a file exists
	 * at the cache service's path for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Null uri gives false. A null lastBadHtml gives true for any non-null uri, since equals(null)
	 * is false.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Stores the action and track first, because permission answers arrive asynchronously. Then,
	 * without the storage permission, it shows a rationale dialog or requests the permission
	 * directly, using the group id as request code so onRequestPermissionsResult can switch on it.
	 * With the permission already held, it starts the ringtone service at once.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED ) {
			// writing the file on external storage needs a runtime permission
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface d, int which) {
						switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored field is used because the dialog answers later; it holds
							// the same value as requestCode.
							ActivityCompat.requestPermissions(Audio543603.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							return;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
				return;
			}
			// The stored values stay set until onRequestPermissionsResult uses and clears them.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// if permission is already granted, call the service immediately
		switch ( requestCode ) {
		case RINGTONE:
			startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_SOUND:
			startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_SOUND:
			startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// Cleared because nothing is waiting on a permission answer any more.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Prepares a freshly loaded playlist for the service. If the service holds a different
	 * playlist that is not the same as the loaded one, it returns without handing anything over.
	 * Otherwise it carries the service's current track and player state into the loaded playlist,
	 * then makes the loaded playlist the service's playlist. With no service playlist at all, the
	 * loaded one is handed over directly.
	 */
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		if ( audioService != null && loadedPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepare();
				// Nothing is carried over when the service playlist is identical to the local one.
				if ( !servicePlaylist.isIdentical(playlist) ) {
					if ( !servicePlaylist.isSamePlaylist(loadedPlaylist) ) {
						return;
					}
					// keep the track the service is on, if it is still in the loaded playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if the item at that index is
					// the service's current item; otherwise the current item is looked up in the
					// loaded playlist, first as an item and then by uri. For example, a service on
					// item X, which sits at index 5 in the loaded list, gives 5.
					if ( trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) ) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if ( serviceTrack != null ) {
							trackIndex = loadedPlaylist.indexOf(serviceTrack);
							if ( trackIndex == -1 ) {
								trackIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's own current
					// index.
					if ( loadedPlaylist.isValidIndex(trackIndex) ) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state so the rows can show it.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Positive opens the system screen that grants write-settings access to this package.
	 * onActivityResult, matched on PERMISSION_REQUEST_CODE_WRITE_SETTINGS, then retries
	 * setRingtoneWithPermission with the stored action and track. Declining or cancelling clears
	 * them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface d, int which) {
				switch ( which ) {
				case DialogInterface.BUTTON_POSITIVE:
					// The data uri names this package so the settings screen opens on its entry.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
					startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
					return;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					return;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface d) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private void setTotalTimeText(String s) {
		if ( totalTimeView == null ) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * A colour of -1 means none was supplied: the accent colour then comes from the toolbar
	 * theme's text colour when that attribute resolves, else the previous accentColor is kept. The
	 * secondary colour starts equal to the accent colour and the theme may override it. Both are
	 * then applied to the controls that exist in the layout.
	 */
	private void applyThemeColors(int color) {
		if ( color == -1 ) {
			int toolbarThemeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if ( toolbarThemeAttribute != 0 ) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute));
			}
		}
		else {
			accentColor = color;
		}

		// secondaryColor can override accentColor, in some themes
		secondaryColor = accentColor;
		// The toolbar theme attribute is resolved again here, so the secondary colour is derived
		// whether or not a colour was passed in.
		int toolbarThemeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if ( toolbarThemeAttribute != 0 ) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute), accentColor);
		}

		ImageView playView = findViewById(R.id.play);
		if ( playView != null ) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if ( pauseView != null ) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if ( titleView != null ) {
			titleView.setTextColor(accentColor);
		}

		TextView timeView = findViewById(R.id.time_current);
		if ( timeView != null ) {
			timeView.setTextColor(accentColor);
		}

		ImageView prevView = findViewById(R.id.prev);
		if ( prevView != null ) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = findViewById(R.id.next);
		if ( nextView != null ) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if ( shuffleView != null ) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if ( repeatView != null ) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeLabel = findViewById(R.id.time_total);
		if ( totalTimeLabel != null ) {
			totalTimeLabel.setTextColor(accentColor);
		}
	}

	/**
	 * Checks storage, playlist, item, live stream and phone service in that order, showing a toast
	 * and stopping at the first failure. A passing item is sent to SetRingtoneService, which
	 * reports back with RINGTONE_SET or ERROR broadcasts.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		// check for SD card
		if ( isExternalStorageMounted() ) {
			AudioItem item = null;
			if ( playlist != null ) {
				if ( playlist.isValidIndex(trackIndex) ) {
					item = playlist.getItem(trackIndex);
				}
				if ( item != null ) {
					// live streams can't be used as a ringtone
					if ( item.type.isLiveStream() ) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG)
							.show();
						return;
					}
					// a ringtone makes no sense on a device without phone service
					if ( !hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
						return;
					}

					// The item, its playlist folder and the ringtone type travel as extras.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG)
			.show();
	}

	private void setCurrentTimeText(String s) {
		if ( currentTimeView == null ) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Sets the local index, hands the playlist to the service and starts it with the track index.
	 * The item is taken from the adapter, so nothing happens before an adapter exists or while
	 * audioService is null. That is why early requests go through autoPlayTrack. If the activity
	 * is not bound, it binds with the same intent and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int trackIndex) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The cast assumes the adapter set by refreshPlaylistView.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if ( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so that updatePlaybackControls takes the new track's title from the service.
			trackTitleView = null;
			if ( !serviceBound ) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackControls();
		}
	}

	private void setTrackTitle(String s) {
		currentTrackName = s;

		if ( trackTitleView == null ) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelResId;
		switch ( ringtoneType ) {
		case RingtoneManager.TYPE_RINGTONE:
			labelResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResId);
	}

	private static boolean refreshOnPlay() {
		return true;
	}

	private static boolean logMissingSeekBar() {
		return false;
	}

	private static boolean refreshNowPlaying() {
		return true;
	}

	/**
	 * Returns false, so calls such as setAutoPlay(syncCacheStatus()) turn auto play off.
	 */
	private static boolean syncCacheStatus() {
		return false;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Registers an expander-built playlist carrying the current shuffle and repeat modes and this
	 * class as owner, then asks the manager to expand the track resource arrays and save the
	 * result. The result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh action shows
	 * progress until PlaylistManagerReceiver collapses it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio543603_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio543603/playlist_114";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio543603_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio543603_track_files);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio543603_track_titles);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio543603_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio543603_track_types);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
		// With SAVE_AFTER_EXPANDING set, the expanded playlist is also written to
		// SAVED_PLAYLIST_NAME.
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		expandRefreshAction();
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the current playlist, and
	 * restores the saved scroll position. Then it serves a pending auto-play request, but only if
	 * the service is stopped, or paused on another playlist. It never interrupts playback in
	 * progress or resumes a paused session of this playlist.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null ) {
			return;
		}

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio543603));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// start playing the requested track, or the first one when auto play is pending
		if ( playlist != null && audioService != null ) {
			// autoPlayTrack is reset even when playback was not started, so a request made while
			// another playlist plays is dropped.
			if ( autoPlayTrack >= 0 ) {
				boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist) ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if ( !autoPlayPending ) {
					return;
				}
				boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist) ) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Looks the seek bar up if onStop cleared it, then zeroes both the bar and the time label.
	 */
	private void resetProgress() {
		if ( seekBar == null ) {
			seekBar = findViewById(R.id.seekbar);
		}
		if ( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Named preferences file for repeat and shuffle modes, kept apart from the activity-private
	 * getPreferences file that holds scroll and track state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatModePref returns OFF when nothing is stored, so the playlist and service fallbacks
	 * are reached only when getPrefs gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if a stored name matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the "listIndex" saved by saveScrollPosition, or 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the player
	 * state and current track. Nothing is saved when there is no layout manager.
	 */
	private void saveScrollPosition() {
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * True only when the service exists, a local playlist exists, and the service's playlist
	 * counts as the same playlist. Broadcasts and controls depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	// check for phone service
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Check if SD card is mounted
	private static boolean isExternalStorageMounted() {
		// True only when the external storage state equals MEDIA_MOUNTED; a read-only mount does
		// not count.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A background of -1 leaves the controls bar colour alone; the foreground colour, including
	 * -1, goes to applyThemeColors.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if ( backgroundColor != -1 ) {
			musicControlsColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if ( musicControls != null ) {
				musicControls.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Each entry uses the track index as its item id and the action as its group id, which is how
	 * onContextItemSelected decodes the choice. Invalid indexes produce an empty menu. The
	 * ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		if ( playlist != null && playlist.isValidIndex(trackIndex) ) {
			AudioItem item = playlist.getItem(trackIndex);
			if ( item != null ) {
				// set up the menu's title
				contextMenu.setHeaderTitle(item.title);
				// show track info
				contextMenu.add(SHOW_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ( showRingtoneOption && hasPhoneService() ) {
				contextMenu.add(RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if ( showNotificationOption ) {
				contextMenu.add(NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if ( showAlarmOption ) {
				contextMenu.add(ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if ( showShareOption ) {
				contextMenu.add(SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if ( trackIndex < 0 ) {
			return;
		}
		playTrack(trackIndex);
		getAnalyticsEvent();
		getString(R.string.Audio543603_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio543603");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio543603_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A granted write-settings access retries the stored ringtone action only when both stored
	 * values are set; a refusal clears them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( permissionRequestCode != -1 && permissionTrackIndex != -1 ) {
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop are sent to the service as start intents. Previous and next go to the
	 * service only when it is playing this playlist, and otherwise just move the local index.
	 * Shuffle and repeat toggle through setPlaylistMode and setRepeatMode.
	 */
	@Override
	public void onClick(View view) {
		if ( view == null ) {
			return;
		}

		switch ( view.getId() ) {
		case R.id.play:
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Resumes at the local playlist's current index, or 0 without a playlist, after
				// handing the playlist to the service.
				intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getString(R.string.Audio543603_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio543603");
			}
			break;

		case R.id.pause:
			if ( audioService != null ) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.stop:
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// When another playlist is playing, only the local index moves and the rows are redrawn;
		// no sound changes.
		case R.id.prev:
			if ( isPlayingThisPlaylist() ) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if ( isPlayingThisPlaylist() ) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if ( playlist != null ) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		// Toggles against the mode from getShuffleMode, which reads preferences first.
		case R.id.indicator_shuffle:
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch ( repeatMode ) {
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
			break;

		default:
			break;
		}
	}

	/**
	 * The item id is the track index set by onCreateItemContextMenu; -1 marks an item that did not
	 * come from that menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if ( trackIndex == -1 ) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem = null;
		Intent intent = null;
		int groupId = item.getGroupId();

		// pendingTrackInfoItem must be set before showDialog, because onPrepareDialog reads it to
		// start the fetch.
		if ( groupId == SHOW_TRACK_INFO ) {
			if ( playlist != null ) {
				audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null ) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch ( groupId ) {
		// Write-settings access is checked first, on API 23 and above; the storage permission
		// check follows inside setRingtoneWithPermission.
		case RINGTONE:
			if ( showRingtoneOption ) {
				if ( canWriteSettings() ) {
					setRingtoneWithPermission(RINGTONE, trackIndex);
				}
				else {
					requestWriteSettingsPermission(RINGTONE, trackIndex);
				}
			}
			break;

		case NOTIFICATION_SOUND:
			if ( showNotificationOption ) {
				if ( canWriteSettings() ) {
					setRingtoneWithPermission(NOTIFICATION_SOUND, trackIndex);
				}
				else {
					requestWriteSettingsPermission(NOTIFICATION_SOUND, trackIndex);
				}
			}
			break;

		case ALARM_SOUND:
			if ( showAlarmOption ) {
				if ( canWriteSettings() ) {
					setRingtoneWithPermission(ALARM_SOUND, trackIndex);
				}
				else {
					requestWriteSettingsPermission(ALARM_SOUND, trackIndex);
				}
			}
			break;

		case SHARE:
			if ( showShareOption ) {
				if ( playlist != null ) {
					audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {
						String shareableText = buildNowPlayingText(audioItem);
						// An empty share text falls back to the label from LabelResolver.
						if ( shareableText.length() == 0 ) {
							shareableText = getString(R.string.listening_to, LabelResolver.getLabel(this, this.playingIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareableText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if ( intent != null ) {
					startActivity(intent);
				}
			}
			break;

		// Downloads a non-live downloadable track and plays it when done. The play intent carries
		// track, playlist id, manager prefix, title and a PendingIntent that reloads the saved
		// playlist, and is itself wrapped in a PendingIntent. Each PendingIntent gets a fresh
		// IdGenerator request code, which keeps it distinct from earlier ones. A bound cache
		// service downloads directly; otherwise a DOWNLOAD intent starts it.
		case DOWNLOAD:
			if ( playlist != null ) {
				audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
					int pendingIntentId = IdGenerator.next();
					Playlist pl = playlist;
					String title = audioItem.title;

					Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
					if ( pl != null ) {
						playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", pl.id);
					}
					playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
							Audio543603_PlaylistManager.getPrefix());
					if ( title != null && !title.isEmpty() ) {
						playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
					}
					// pass an intent that will be used to restore the Audio activity's playlist if the app has been shut down
					Intent loadIntent = Audio543603_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_NAME);
					playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					// A null PendingIntent means no download is started and an error toast is
					// shown.
					PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
					if ( autoPlayPendingIntent != null ) {
						if ( cacheService != null ) {
							cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
						}
						else {
							intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							startService(intent);
						}
						getAnalyticsEvent();
						getString(R.string.Audio543603_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio543603");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Queues the download without auto play, directly when bound or through a DOWNLOAD intent
		// with AUTOPLAY false.
		case DOWNLOAD_NEXT:
			if ( playlist != null ) {
				audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
					if ( cacheService == null ) {
						intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
						startService(intent);
					}
					else {
						cacheService.enqueueDownload(audioItem.uri);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the choice is consumed with no
		// effect.
		case STOP_DOWNLOAD:
			if ( playlist != null && cacheService != null ) {
				audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null ) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case PLAY:
		case PLAY_SELECTED:
			playTrack(trackIndex);
			getAnalyticsEvent();
			getString(R.string.Audio543603_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio543603");
			break;

		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service is playing.
		case PAUSE_SELECTED:
			if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case STOP_SELECTED:
			if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case RESET_SELECTED:
			if ( audioService != null && playlist != null ) {
				boolean tracksChanged = false;
				if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
					// startIndex and auto play are cleared first, so the service doesn't
					// resume from the old position after the seek.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if ( cacheService != null ) {
						cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
					}
					tracksChanged = true;
				}
				else if ( cacheService != null ) {
					cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
					tracksChanged = true;
				}
				if ( tracksChanged ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes through the bound cache service, or by starting it with a DELETE intent when not
		// bound.
		case DELETE_CACHED_FILE:
			if ( playlist != null ) {
				audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null ) {
					if ( cacheService == null ) {
						intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else {
						cacheService.deleteItem(audioItem.uri);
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
	 * Sets up controls and the list, restores dialog and refresh state from the bundle, reads the
	 * auto-play extra on a fresh launch, then obtains the playlist: loaded or expanded through the
	 * manager, or built straight from resources. The adapter is attached later, by
	 * refreshPlaylistView.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// get a local broadcast manager, to receive messages from AudioService
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio543603_activity_title);

		// inflate the music controls, which hold the play, pause, previous and next buttons
		ViewStub viewStub = findViewById(R.id.music_controls);
		// The controls stub is inflated with setInflatedId(-1), which is View.NO_ID, so the
		// inflated root keeps the id from its own layout; a failed inflate hides the stub.
		if ( viewStub != null ) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			if ( viewStub.inflate() == null ) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if ( playButton == null ) {
			playButton = findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}

		// set up a listener for the shuffle button
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener(this);
		}
		// set up a listener for the repeat button
		ImageButton imageButton = findViewById(R.id.indicator_repeat);
		if ( imageButton != null ) {
			imageButton.setOnClickListener(this);
		}

		// set up recyclerView but don't fill it with playlist data until later
		recyclerView = findViewById(R.id.recycler);
		// The list is created empty here; refreshPlaylistView supplies the adapter once a playlist
		// exists.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// if we have a bundle, restore state
		boolean trackInfoPending;
		if ( icicle != null ) {
			trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = icicle.getString(LAST_BAD_7_HTML);
			pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
			// A saved pending item also counts as track info pending, which affects the maximum
			// age passed to loadPlaylist below.
			if ( pendingTrackInfoItem != null ) {
				trackInfoPending = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			currentTrackName = icicle.getString("StatusText");
			if ( currentTrackName != null ) {
				setTrackTitle(currentTrackName);
			}

			refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not replay the
		// launch request.
		if ( intent != null && icicle == null ) {
			// what track should we start playing? (passed from other views or from notification)
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is loaded through it (the answer comes by
		// broadcast), while a fixed playlist is built here from the four resource arrays and shown
		// at once.
		if ( !Audio543603_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543603_track_types, R.array.Audio543603_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// don't reload playlist unless it's more than this number of milliseconds old
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio543603/playlist_114";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio543603_track_files,
						R.array.Audio543603_track_titles,
						R.array.Audio543603_track_descriptions,
						R.array.Audio543603_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// If the manager is busy, its broadcast will deliver the playlist. The flags are
			// worked out only on a fresh start, since a bundle already supplied them, and an
			// expansion in progress shows refresh progress.
			if ( icicle == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543603_track_types,
						R.array.Audio543603_track_files);
			}
			if ( Audio543603_PlaylistManager.isExpanding(this) ) {
				// playlist is being expanded
				expandRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load a content ad after this activity is loaded
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The progress dialog is indeterminate, and cancelling it cancels the fetch. The info dialog
	 * clears showingTrackInfo on OK or cancel, so a later recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch ( id ) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					// Cleanup runs only if a task exists; otherwise the dialog closes and
					// pendingTrackInfoItem stays as it was.
					if ( trackInfoTask != null ) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface d, int which) {
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface d) {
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
	 * The share item is shown as an action with its icon or removed. The refresh item is kept only
	 * when needRefreshAction is set, and a progress request recorded in refreshInProgress is
	 * replayed once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if ( showShareMenu ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Without needRefreshAction, refreshMenuItem is set to null, so expand and collapse calls
		// only update the flag.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( refreshInProgress ) {
				expandRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * A running fetch is cancelled so its result is not delivered to a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat choices count as handled only with a playlist. Shuffle choices return false even
	 * after acting, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch ( item.getItemId() ) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getString(R.string.Audio543603_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio543603");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Prefers the service's now-playing text, with the uri appended for a remote item. Without
		// a prepared service, it uses the local current item, and with neither it falls back to
		// the label, so some text is always shared.
		case R.id.share: {
			String shareableText = "";
			if ( audioService != null && audioService.isPrepared() ) {
				String nowPlaying = audioService.getNowPlayingText();
				if ( nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)) ) {
					shareableText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null && currentItem.isRemote() ) {
					if ( shareableText.length() > 0 ) {
						shareableText = shareableText + " ";
					}
					shareableText = shareableText + currentItem.uri;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				shareableText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if ( shareableText.length() == 0 ) {
				shareableText = getString(R.string.listening_to, LabelResolver.getLabel(this, this.playingIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareableText);
			startActivity(intent);
			handled = true;
			break;
		}
		// setPlaylistMode runs here, then handled stays false and the item goes on to the
		// superclass.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and current track on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section is shown only when its text is non-empty and hidden as
	 * GONE otherwise. For the progress dialog, a fetch is started for pendingTrackInfoItem, chosen
	 * by item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Sections fill only while showingTrackInfo is set and the view exists.
		if ( id == DIALOG_SHOW_TRACK_INFO ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if ( titleText != null ) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeading != null ) { artistHeading.setVisibility(View.VISIBLE); }
					if ( artistLine != null ) { artistLine.setVisibility(View.VISIBLE); }
					if ( artistText != null ) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( artistHeading != null ) { artistHeading.setVisibility(View.GONE); }
					if ( artistLine != null ) { artistLine.setVisibility(View.GONE); }
					if ( artistText != null ) { artistText.setVisibility(View.GONE); }
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeading != null ) { albumHeading.setVisibility(View.VISIBLE); }
					if ( albumLine != null ) { albumLine.setVisibility(View.VISIBLE); }
					if ( albumText != null ) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( albumHeading != null ) { albumHeading.setVisibility(View.GONE); }
					if ( albumLine != null ) { albumLine.setVisibility(View.GONE); }
					if ( albumText != null ) { albumText.setVisibility(View.GONE); }
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeading != null ) { yearHeading.setVisibility(View.VISIBLE); }
					if ( yearLine != null ) { yearLine.setVisibility(View.VISIBLE); }
					if ( yearText != null ) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( yearHeading != null ) { yearHeading.setVisibility(View.GONE); }
					if ( yearLine != null ) { yearLine.setVisibility(View.GONE); }
					if ( yearText != null ) { yearText.setVisibility(View.GONE); }
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null ) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if ( shoutcastLine != null ) { shoutcastLine.setVisibility(View.VISIBLE); }
					if ( shoutcastText != null ) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( shoutcastHeading != null ) { shoutcastHeading.setVisibility(View.GONE); }
					if ( shoutcastLine != null ) { shoutcastLine.setVisibility(View.GONE); }
					if ( shoutcastText != null ) { shoutcastText.setVisibility(View.GONE); }
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null ) { descriptionHeading.setVisibility(View.VISIBLE); }
					if ( descriptionLine != null ) { descriptionLine.setVisibility(View.VISIBLE); }
					if ( descriptionText != null ) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore scroll position when the dialog is recreated/refreshed
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							// The scroll is posted so it runs after the text is laid out; done
							// earlier, it would have no height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if ( descriptionHeading != null ) { descriptionHeading.setVisibility(View.GONE); }
					if ( descriptionLine != null ) { descriptionLine.setVisibility(View.GONE); }
					if ( descriptionText != null ) { descriptionText.setVisibility(View.GONE); }
				}
			}
		}
		else if ( id == DIALOG_GETTING_TRACK_INFO ) {
			// Live streams use StreamInfoTask2 unless their uri equals lastBadHtml, in which case
			// empty metadata is shown at once. Assets use AssetInfoTask on an opened asset
			// descriptor, and all other items use StreamInfoTask.
			final AudioItem item = pendingTrackInfoItem;
			if ( item != null ) {
				// Live streams skip the MetadataCallback path and use the download listener
				// instead.
				if ( item.type.isLiveStream() ) {
					if ( isDifferentFromLastBad(item.uri) ) {
						pendingTrackInfoItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new Audio543603TrackInfoDownloadListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}

				pendingTrackInfoItem = item;
				MetadataCallback callback = new Audio543603TrackInfoMetadataCallback(this, item);

				// Assets are opened through the AssetManager; the playlist folder, if non-empty,
				// is prefixed.
				if ( item.isAsset() ) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String filename = item.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
						if ( assetFolder != null && !"".equals(assetFolder) ) {
							filename = (assetFolder + "/" + filename);
						}
						task.execute(getAssets().openFd(filename));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if ( handler != null ) {
							handler.post(new Audio543603TrackInfoFallbackRunnable(this, item));
						}
						return;
					}
				}

				// Any other item is fetched by uri with StreamInfoTask.
				StreamInfoTask task = new StreamInfoTask(callback);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}

			// With no pending item there is nothing to fetch. The progress dialog is removed, with a
			// toast, on the next loop pass, not from inside onPrepareDialog.
			if ( handler != null ) {
				handler.post(new Audio543603TrackInfoUnavailableRunnable(this));
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Ticks the submenu entry matching the current shuffle and repeat modes; repeat falls back to
	 * the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleItem != null ) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null ) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if ( checkedItem != null ) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if ( repeatItem != null ) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null ) {
				int checkedId = R.id.repeat_mode_off;
				switch ( getRepeatMode() ) {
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
				if ( checkedItem != null ) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone group ids set in setRingtoneWithPermission. The stored
	 * track index is used on a grant, and the stored values are cleared on every result, including
	 * denials and other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
		case RINGTONE:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_SOUND:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, status EXPANDED triggers a fresh expansion and SAVED a load with
	 * the one-day limit; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// the playlist may need to be loaded or expanded again
		if ( playlistExpandable ) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio543603_PlaylistManager.readStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( playlistStatus == PlaylistStatus.SAVED ) {
				loadPlaylist(ONE_DAY_MILLIS);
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
		// we are retaining instance
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state, the refresh flags and the title. ShowingTrackInfo is saved each
	 * time; the pending item only when set.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( pendingTrackInfoItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the value from the last restore is kept in the bundle.
		if ( showingTrackInfo && trackInfoView != null ) {
			View content = trackInfoView.findViewById(R.id.scrollview);
			if ( content != null ) {
				trackInfoScrollY = content.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// save refresh action status
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", currentTrackName);
	}

	/**
	 * Binds AudioService with a START intent unless already bound or pending, binds the cache
	 * service, registers the three local receivers and refreshes the controls. Each step is
	 * guarded so repeated starts do not register twice; onStop undoes them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The null checks on the receivers below depend on onStop clearing the fields after
		// unregistering.
		if ( !serviceBound && !bindRequested ) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound so that downloads go to the shared cache, where the player finds offline copies.
		if ( !cacheBound ) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receives state, now-playing text, position, track change and error broadcasts from the
		// audio service.
		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackControls();
	}

	/**
	 * An expandable playlist is saved before the services are unbound. The reconciliation task is
	 * then cancelled, bindings and receivers are released, the blink is stopped and refresh
	 * progress collapsed.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is written out before the activity stops, unless the manager is
		// saving or expanding it.
		if ( playlistExpandable && !Audio543603_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}

		// Cancelled here so it cannot touch the services after they are unbound below.
		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if ( serviceBound ) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if ( cacheBound ) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink restarts from onServiceConnected when the next start rebinds and playback is still paused.
		if ( blinkHelper != null ) {
			blinkHelper.stop();
		}
		if ( currentTimeView != null ) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cleared so the next start looks the views up again instead of using stale references.
		trackTitleView = null;
		seekBar = null;

		// Clears refreshInProgress, so no progress is replayed when the menu is rebuilt.
		collapseRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( !"com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * On LOADED or EXPANDED, it adopts the manager's playlist, applies the stored modes,
	 * reconciles it with the service, refreshes the list and indicators, and, if the service was
	 * on the old local playlist or had none, hands the new one over. LOADED also saves and
	 * refreshes the controls, and EXPANDED collapses refresh progress. NOT_LOADED starts an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				boolean shouldUpdateService = true;
				// Worked out before playlist is replaced, since it compares the service against
				// the old local playlist. && binds tighter than ||, so the test is: no service, or
				// a service playlist that exists and differs.
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
					shouldUpdateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio543603_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Written back right after loading, with the modes just applied.
					savePlaylist();

					if ( shouldUpdateService ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshOnPlay();
					updatePlaybackControls();
					logMissingSeekBar();

					if ( audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused ) {
						startTitleBlink();
					}
					syncCacheStatus();
				}
			}
			else if ( "com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// A playlist that could not be loaded is rebuilt by expanding the resources.
				expandPlaylist();
			}
			else if ( "com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean shouldUpdateService = true;
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
					shouldUpdateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio543603_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if ( shouldUpdateService ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncCacheStatus();
				}
				collapseRefreshAction();
			}
			else if ( "com.mivorio.dev712412.app984435.Audio543603.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String statusText = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
				if ( statusText != null ) {
					// valueOf throws if the STATUS text matches no PlaylistStatus constant; only
					// ERROR_EXPANDING acts, by collapsing refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch ( status ) {
					case ERROR_EXPANDING:
						collapseRefreshAction();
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
			syncCacheStatus();
		}
	}

	/**
	 * Every broadcast is dropped unless the service is playing this playlist, so another
	 * playlist's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore broadcasts unless the currently playing playlist is this one
			if ( !isPlayingThisPlaylist() ) {
				return;
			}

			if ( "com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action) ) {
				String playbackStateName = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or matches no constant. Each state
				// sets the buttons and blink, and the rows are redrawn afterwards.
				switch ( AudioService.PlaybackState.valueOf(playbackStateName) ) {
				case Preparing:
					if ( audioService != null ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if ( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// On stop, a real title is blanked but the placeholder is kept.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if ( currentTrackName != null
							&& !currentTrackName.equals(getString(R.string.no_track)) ) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshOnPlay();
					updatePlaybackControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ( "com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				logMissingSeekBar();
				return;
			}
			// Empty or missing text shows the placeholder. Non-empty text becomes "" when the
			// service is stopped and a real title is already shown, so a stopped player does not
			// reshow its old title.
			if ( "com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				refreshNowPlaying();
				String s = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
				if ( s != null && s.length() != 0 ) {
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& currentTrackName != null
							&& !currentTrackName.equals(getString(R.string.no_track)) ) {
						s = "";
					}
				}
				else {
					s = getString(R.string.no_track);
				}
				setTrackTitle(s);
				return;
			}
			if ( "com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache flags and states with the files on disk and the service's playback. It
	 * reads everything through the activity field, which must be set before execute, and returns
	 * whether any row changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio543603 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean tracksChanged = false;
			// autoDownload comes from isCacheEnabled and manualDownload from
			// isAutoDownloadEnabled; both are read once per run.
			if ( activity.playlist != null && activity.cacheService != null ) {
				boolean autoDownload = CacheSettings.isCacheEnabled();
				boolean manualDownload = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null ) {
					boolean serviceHasThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = serviceHasThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for ( int i = 0; i < trackCount && !isCancelled(); i++ ) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if ( audioItem != null ) {
							String itemId = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
							if ( activity.cacheService.hasItem(itemId) ) {
								CacheItem cacheItem = activity.cacheService.getItem(itemId);
								if ( cacheItem.cached ) {
									// A track marked cached whose file is missing, or with caching
									// off, is marked unavailable.
									if ( !(autoDownload && activity.isCachedFileAvailable(cacheItem.fileName)) ) {
										activity.cacheService.setItemFlag(itemId, false);
										tracksChanged = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( autoDownload && activity.isCachedFileAvailable(cacheItem.fileName) ) {
										activity.cacheService.setItemFlag(itemId, true);
									}
									else {
										activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
									tracksChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued downloadable non-live tracks are
								// queued again with the cache service.
								if ( manualDownload && cacheState == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
										activity.cacheService.enqueueDownload(audioItem.uri);
									}
								}
								else if ( (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!serviceHasThisPlaylist || !isCurrentItem) ) {
									// this track is not the current stream any more
									activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
									tracksChanged = true;
								}
							}
							// sync audio service and cache state, in the appropriate playlist
							if ( serviceHasThisPlaylist && isCurrentItem ) {
								// While this playlist plays, its current track is marked STREAMING
								// or PLAYING by the service's streaming state, and PAUSED when
								// paused; a stopped service leaves the state alone.
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
									}
									tracksChanged = true;
								}
								else if ( activity.audioService.isPaused() ) {
									activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
									tracksChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the cached flags and DOWNLOADED states are
					// reconciled; playback states are left untouched.
					int trackCount = activity.playlist.size();
					for ( int i = 0; i < trackCount && !isCancelled(); i++ ) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if ( audioItem != null ) {
							String itemId = audioItem.uri;
							if ( activity.cacheService.hasItem(itemId) ) {
								CacheItem cacheItem = activity.cacheService.getItem(itemId);
								if ( cacheItem.cached ) {
									if ( autoDownload && activity.isCachedFileAvailable(cacheItem.fileName) ) {
										continue;
									}
									activity.cacheService.setItemFlag(itemId, false);
								}
								else {
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									if ( autoDownload && activity.isCachedFileAvailable(cacheItem.fileName) ) {
										activity.cacheService.setItemFlag(itemId, true);
									}
									else {
										activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
								}
								tracksChanged = true;
							}
						}
					}
				}
			}

			return tracksChanged;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * A cancelled task or a false result leaves the list as it is.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// if cache status icon areas changed, update views
			if ( !isCancelled() && result.booleanValue() && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
