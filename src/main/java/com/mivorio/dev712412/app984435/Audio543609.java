/*
 * Shows an audio playlist with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound AudioService and AudioCacheService both by direct calls and by start intents.
 * onStart binds both services and registers three local broadcast receivers, and onStop unbinds
 * and unregisters them, so code that uses a service checks it for null first. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio543609_PlaylistManager, whose broadcasts replace the shared playlist field and pass it to
 * the service. Per-track context menu actions download, delete, play, pause, stop, share, show
 * metadata in a dialog, or set the track as a system sound after permission checks. Shuffle and
 * repeat modes are kept in a named preferences file, and the list scroll position in the
 * activity's own preferences.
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
 * Handles clicks for all six player control buttons itself through onClick, and receives the list
 * adapter's row-click and context-menu callbacks.
 */
public class Audio543609 extends MivorioActivity
	implements  View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	private static boolean enabled = true;

	// decides whether ads may be shown in this activity
	private static MivorioActivity.AdGate accessHelper = new MivorioActivity.AdGate();

	/**
	 * Background color of the music controls bar, set by applyColors; it stays 0 until a value
	 * other than -1 is passed in.
	 */
	private int barColor;
	/**
	 * Last text passed to setTitleText. It is saved in the instance state and compared with the
	 * no_track string to decide whether the title may be replaced or cleared.
	 */
	private String statusText;

	// must stay synced with the Service so we can issue commands and get info
	private AudioService audioService;
	/**
	 * Created and registered with the local broadcast manager in onStart and set back to null in
	 * onStop, so the null check in onStart stops a second registration.
	 */
	private AudioServiceReceiver audioReceiver;

	// kept synced with the cache service so we can show cache status for items
	private boolean cacheBound;
	/**
	 * Set when the cache service connects. Download, delete and reset actions call it directly
	 * when it is non-null and otherwise start the cache service with an intent; cancel and reset
	 * have no intent path.
	 */
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Both receivers follow the same lifecycle as audioReceiver: registered in onStart when null,
	 * unregistered and cleared in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	// needed for "broadcast" messages between the Service and the Activity
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled with interruption and cleared in onStop when set.
	 */
	private CacheSyncTask cacheSyncTask;

	// to handle Track Info
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
	 * view and onPrepareDialog reapplies it, so after recreation the description is shown at the
	 * same place; showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * These texts are what onPrepareDialog renders into dialog 2. fillTrackInfo writes them and
	 * the instance state carries them over recreation; a null or empty value hides that section's
	 * heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched while progress dialog 3 is up. It is parcelled into
	 * the saved state, and onCreate treats a restored value as a sign that an info dialog was in
	 * progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isNewHtml; a live-stream item whose URI equals it skips the network fetch
	 * and gets empty metadata straight away.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager has to expand.
	 * It turns on the load and expand path in onCreate, the status check in onRestart and the save
	 * in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the playlist and the service are ready,
	 * in onServiceConnected or in refreshTrackList; both paths clear it afterwards.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu handling, for the progress spinner
	private MenuItem refreshItem;
	/**
	 * Remembers that the progress animation was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts it once the item is found, and the flag is carried across
	 * recreation in the saved state.
	 */
	private boolean refreshRunning;
	/**
	 * Whether the options menu keeps the refresh item. Only an expandable playlist sets it, and
	 * otherwise onCreateOptionsMenu removes the item and clears refreshItem.
	 */
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog (id 2) should be on screen. Its OK and cancel handlers
	 * clear it, and a restored true makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	// Remember the current playlist
	private Playlist playlist;

	private PendingAction pendingLoader;

	/**
	 * These views are looked up lazily with findViewById and cached. onStop clears titleView and
	 * seekBar so that they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track what track position (if any) was selected in the context menu
	int selectedIndex = -1;

	// Used to handle Android 6.0+ permission requests for storage access
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, this holds the sound request while a permission prompt
	 * or the write-settings screen is open; -1 means nothing is pending. The result handlers and
	 * the cancel and negative paths reset both to -1.
	 */
	private int pendingTrackIndex = -1;

	// Player type, as read in onStart()
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast instance reused by showToast, created on first use.
	 */
	private Toast toast = null;

	/**
	 * Tints the play, pause, previous and next buttons, the title and time texts and the active
	 * mode icons; applyThemeColors replaces the initial value from an explicit color or the
	 * toolbar theme.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat icons. It is derived from primaryColor through the
	 * toolbar theme, and equals primaryColor when no toolbar theme resolves.
	 */
	private int secondaryColor = -536870913;

	/**
	 * serviceBound becomes true in onServiceConnected. onStart binds only while both flags are
	 * false, so a bind already under way is not repeated, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context menu and the share action; each sound or share item is
	 * added to the menu and acted on only while its flag is true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blink tick; it holds the visibility that the current time view gets on the
	 * next tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread. Track info results and fallbacks are posted
	 * through it so that dialog changes run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. onServiceConnected or
	 * refreshTrackList consumes it once, whichever first has both a playlist and a service, and
	 * then sets it back to -1.
	 */
	private int autoPlayTrack = -1;

	// Connect to the audio Service
	private ServiceConnection audioConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name,
													 IBinder service) {
					// The binder carries a reference to the service object; if get() yields null,
					// audioService stays null and the playlist reconciliation below is skipped.
					audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
					serviceBound = true;

					// Refresh state
					refreshPlaybackControls();

					// A paused service that is playing this playlist restarts the blinking time
					// display, since a new activity instance starts with the blinker stopped.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}

					// The two playlists are reconciled here. If the service holds a non-empty
					// playlist that isSamePlaylist matches, the activity adopts the service's
					// object and shows it in the adapter. If the service holds none or an empty
					// one, it is given ours. A different non-empty playlist in the service is left
					// as it is.
					if (playlist != null && audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null && servicePlaylist.size() != 0) {
							if (playlist.isSamePlaylist(servicePlaylist)) {
								// From here on the activity and the service share one Playlist
								// object, so a current index the service sets is the one the list
								// reads.
								playlist = servicePlaylist;
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								PlaylistAdapter playlistAdapter =
										(PlaylistAdapter) recyclerView.getAdapter();
								if (playlistAdapter != null) {
									playlistAdapter.setPlaylist(servicePlaylist);
								}
							}
						} else {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
						}

						// This path runs auto-play when the playlist was already built before the
						// service connected; otherwise refreshTrackList does it after loading. An
						// explicit track wins over autoPlayPending, and both are cleared so a
						// later reconnect does not start playback again.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}

					// Mode icons are redrawn even without a playlist, because getShuffleMode and
					// getRepeatMode read the stored preferences first.
					updateModeIcons();
				}

				@Override
				public final void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}
			};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name,
													 IBinder service) {
					cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
					cacheBound = true;
					// The shared cache file is selected before this activity's own cache file is
					// loaded and merged.
					cacheService.selectCache("audio_cache.dat");
					cacheService.loadAndMerge("Audio543609_cache.dat");
				}

				@Override
				public final void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					pendingLoader = null;
				}
			};

	// blinks the current time display while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				// INVISIBLE rather than GONE keeps the time view's space in the layout, so the
				// controls do not shift while it blinks.
				if (currentTimeView != null) {
					currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		}
	);

	// updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The loop reposts itself every 1000 ms only while the service reports playing, so it
			// ends by itself on pause or stop; refreshPlaybackControls starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the bar then receives -1 as
					// well, and the text is set to 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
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

/*
* Listener to handle when an item in the action menu is selected
* */
@Override
public boolean onContextItemSelected(MenuItem item) {
	// Each context menu item carries the playlist row as its item id and the action as its group
	// id, as onCreateItemContextMenu builds them. An id of RecyclerView.NO_POSITION goes straight
	// to the superclass.
	int index = item.getItemId();
	if (index != RecyclerView.NO_POSITION) {
		switch (item.getGroupId()) {
			// Playlist context menu
			case 11:		// Download & Play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						Intent playIntent = null;

						// Where we want the playback result/error to be reported
						PendingIntent playPendingIntent = null;

						// Need a code for the pending intent for the play back
						int pendingPlayIntentCode = IdGenerator.next();

						// The playlist and title are copied into locals before the intent is
						// built; the playlist id extra is added only when a playlist exists, and
						// the title only when non-empty.
						Playlist playlist2 = playlist;
						String trackTitle2 = audioItem.title;
						String fromUri = audioItem.uri;

						// When download is complete, play the track
						playIntent =
								new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null,
										this,
										AudioService.class);
						playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
						if (playlist2 != null)
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlist2.id);
						playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
								Audio543609_PlaylistManager.getPreferencesName());
						if (trackTitle2 != null && !trackTitle2.isEmpty())
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", trackTitle2);
						// A second PendingIntent, asking the playlist manager to load the saved
						// playlist file, travels inside the play intent under the
						// PLAYLIST_LOAD_INTENT extra.
						Intent playlistLoadIntent =
								Audio543609_PlaylistManager.createLoadIntent(this, "Audio543609_playlist.json");
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents whose intents differ only in extras are matched as the
						// same one, so distinct codes keep one download's intent from replacing
						// another's.
						PendingIntent pendingLoadIntent =
								PendingIntent
										.getService(this,
												IdGenerator.next(),
												playlistLoadIntent, 0);
						playIntent.putExtra(
								"com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
								pendingLoadIntent);

						playPendingIntent =
								PendingIntent.getService(this,
										pendingPlayIntentCode, playIntent, 0);

						// With the cache service bound, the download is requested directly;
						// otherwise the service is started with a DOWNLOAD intent carrying the
						// URI, the autoplay flag and the same play PendingIntent.
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(fromUri, false, true, playPendingIntent);
							} else {
								// Start the cache service and pass to it the data
								Intent downloadIntent =
										new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", fromUri);
								downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Audio543609_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio543609");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download to the media library queues the same kind of item without autoplay,
			// directly or through a start intent depending on whether the cache service is bound.
			case 12:		// Download to Media Library
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						Intent downloadIntent;
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri);
						} else {
							// Start the cache service and pass to it the URI
							// of the item we want to download.
							downloadIntent =
									new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; while it is unbound this action does
			// nothing.
			case 13:		// Cancel Download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Groups 14 and 15 share the same play handling.
			case 14:		// Play Selected Track
			case 15:
				playTrack(index);
				getEventName();
				getString(R.string.Audio543609_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio543609");
				break;
			// Pause, and stop below, act only when the service plays this same playlist and the
			// chosen row is its current track; other rows are ignored. Commands use the service's
			// own action strings in start intents.
			case 16:		// Pause Selected Track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:		// Stop Selected Track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Reset seeks to 0 only when the row is the current track of the service's playlist,
			// and zeroes the item's size in the cache whenever the cache service is bound. The
			// list is redrawn only if one of these happened.
			case 18:		// Reset the selected track to its start
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(index), 0);
						}
						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(index), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete removes the cached item through the cache service or a DELETE start intent;
			// the track stays in the playlist.
			case 19:		// Delete Selected Track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						Intent deleteIntent;
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							deleteIntent =
									new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null,
											getApplicationContext(),
											AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Ringtone, notification and alarm share one flow: without the write-settings grant
			// the user is sent to the settings screen first, otherwise the storage permission step
			// follows. The group id 1, 2 or 3 doubles as the type code and permission request
			// code.
			case 1:			// Set Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(1, index);
					} else {
						handleSettingsPermission(1, index);
					}
				}
				break;
			case 2:			// Set Notification Sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(2, index);
					} else {
						handleSettingsPermission(2, index);
					}
				}
				break;
			case 3:			// Set Alarm Sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(3, index);
					} else {
						handleSettingsPermission(3, index);
					}
				}
				break;
			// Share sends the item's now-playing text as plain text through an ACTION_SEND intent,
			// and shows a toast when the playlist or the item is missing.
			case 4:			// Share Selected Track
				if (shareEnabled) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, LabelResolver.getLabel(this, selectedIndex));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != sharingIntent)
						startActivity(sharingIntent);
				}
				break;
			// Track info remembers the item and shows progress dialog 3; preparing that dialog
			// starts the metadata task whose result replaces it with dialog 2.
			case 6:			// Get Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Unknown groups go to the superclass; the true below marks every group handled here
			// as consumed.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	return super.onContextItemSelected(item);
}

	// show the progress indicator in the menu, or remember to do so once the menu item exists
	private void startRefreshAnimation() {
		if(null != refreshItem) MenuItemCompat.expandActionView(refreshItem);
		// The flag ends up true only when there was no item, so onCreateOptionsMenu starts the
		// animation later; with an item present the animation runs now and nothing is deferred.
		refreshRunning = (null == refreshItem);
	}

	// hide the progress indicator in the menu
	private void stopRefreshAnimation() {
		if(null != refreshItem) MenuItemCompat.collapseActionView(refreshItem);
		refreshRunning = false;
	}

	// Update play and pause button states based on state of Service
	private void refreshPlaybackControls() {
		// Enable or disable the seek bar appropriately
		seekBar = findViewById(R.id.seekbar);

		// The seek bar is looked up again on each call, so after onStop drops it the controls
		// reattach to the current view.
		if (seekBar != null) {
			// Without a service, or while the service plays another playlist, every control goes
			// back to the idle state with the no_track title, and the list is redrawn.
			if (audioService == null || !isPlayingPlaylist()) {
				// no service to communicate with, so disable the seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// We have a service running and we're playing the current playlist
				// so re-connect the UI to its status.
				seekBar.setEnabled(true);
				// Duration and position are read only once the player is prepared; before that the
				// bar is enabled but stays at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// update the text area, too
					if (titleView == null
						|| statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTitleText(title);
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// Could not get a position so we're not really playing at the moment
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh. Only drags by the user seek, and only
				// while this playlist is the service's; otherwise just the time text follows the
				// thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(seekPos);
							setCurrentTimeText(TimeFormatter.format(seekPos));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot, because the SAVE
	 * intent carries only the file name. The receiver's PLAYLIST_SAVED branch takes no action.
	 */
	private void savePlaylist() {
		// Start the playlist save process
		Intent intent =
				new Intent("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.action.SAVE", null,
						this,
						Audio543609_PlaylistManager.class);
		String filename = "Audio543609_playlist.json";
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		Audio543609_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Stop blinking the time display and make it visible */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Start blinking the time display */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Both icons come from getShuffleMode and getRepeatMode, which prefer the stored preferences
	 * over the playlist or service.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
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
		return getString(R.string.Audio543609_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return accessHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Modify any theme-based colors.
     * @param barColor - if set to -1, do not change bar color
     * @param themeColor - if set to -1, use the theme's toolbar color
     */
    @Override
    protected final void applyColors(int barColor, int themeColor) {
        if (barColor != -1) {
            this.barColor = barColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.barColor);
        }

        // Theme colors are applied in both cases; the -1 default is passed on so applyThemeColors
        // can fall back to the toolbar theme.
        applyThemeColors(themeColor);
    }

	/**
	 * Apply primary and secondary theme colors to UI elements
	 * @param themeColor - the primary color set in the Style for this activity
	 */
	private void applyThemeColors(int themeColor) {
		// With -1 the primary color becomes the toolbar theme's text color. If no toolbar theme
		// resolves (resource id 0), primaryColor keeps whatever value it already had.
		if (themeColor == -1) {
			// They haven't set a primary color, so see if we can get one
			// based on a toolbar theme.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
				themeColor = ThemeUtils.getTextColor(themed);
				primaryColor = themeColor;
			}
		} else {
			// they set the primary color, so use it
			primaryColor = themeColor;
		}
		secondaryColor = primaryColor;	// set it in case there is no toolbar theme
		// The toolbar theme is resolved again for the secondary color, whichever branch above set
		// primaryColor.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(themed, primaryColor);
		}

		// Now apply the colors to the UI elements

		// play button
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon's alpha and replaces its color, so each icon is drawn in a
			// single solid tint.
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// pause button
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// title text
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		// current time text
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		// prev button
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// next button
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// shuffle mode indicator icon
		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		// Mode icons start in the secondary color; updateShuffleIcon and updateRepeatIcon later
		// switch an active mode to primaryColor.
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// repeat mode indicator icon
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// total time text
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause() {
		super.onPause();

		// we always save our scroll position
		saveListScroll();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

/*
* Listener to handle when an item in the list is clicked on
* */
	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), start nothing.
		if(index < 0) {
			return;
		}

		// Clicking any item in the list starts playback
		playTrack(index);

		getEventName();
		getString(R.string.Audio543609_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio543609");
	}

/*
* Builds the context menu for a list item
* */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Items are added only for a valid row. Each uses the row as item id and the action as
		// group, which onContextItemSelected switches on. Track info (group 6) needs an item, and
		// the ringtone entry also needs a phone radio according to hasPhoneService.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Handle the menu items for setting ringtones, notification sounds and alarm sounds
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager has to exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio543609_activity_title);

		// Inflate the "music controls" layout, create references to the
		// controls, and set their initial state.
		ViewStub stub = findViewById(R.id.music_controls);
		// The controls stub is inflated in place. NO_ID lets the inflated root keep whatever id
		// the music_controls layout gives it, and the stub is hidden only if inflation returns
		// null.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All six control buttons send their clicks to this activity's onClick.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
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

		// This flag ends up true if either track info dialog was showing before recreation, and
		// then the playlist load below uses a max age of 0.
		boolean wasShowingGetInfoDialog = false;
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // The saved state restores the dialog flags and texts, the title and the refresh-menu
        // flags. The playlist itself is not in the bundle; it comes from the playlist manager or
        // the resource arrays below.
        if (savedInstanceState != null) {
			wasShowingGetInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingGetInfoDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			wasShowingGetInfoDialog = wasShowingGetInfoDialog || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if there is an intent to auto-play a track.
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start; after recreation the saved state
		// exists and the extra is skipped, so a rotation does not start playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Need to load playlist?
		if (!Audio543609_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio543609_track_types,
					R.array.Audio543609_track_files);
			if (playlistExpandable) {
				refreshNeeded =  true;
				// 86400000 ms is one day (24 × 60 × 60 × 1000); 0 is used when a track info dialog
				// was showing.
				long maxAge = (showingTrackInfo || wasShowingGetInfoDialog ? 0L : 86400000L);
				loadPlaylist(maxAge);
			} else {
				// The same key, expand mode, modes and owner class are set in expandPlaylist, so
				// both routes build the playlist with the same settings.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio543609/playlist_120";
				expander = expander.addTracks(this,
						R.array.Audio543609_track_files,
						R.array.Audio543609_track_titles,
						R.array.Audio543609_track_descriptions,
                        R.array.Audio543609_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// If this is the 1st time we created an instance of this activity,
			// the playlist is already being loaded.
			if (savedInstanceState == null) {
				// The chained assignment gives refreshNeeded and playlistExpandable the same value
				// on a fresh start; after recreation both come from the saved state.
				refreshNeeded =
						playlistExpandable =
								Playlist.isExpandable(this,
										R.array.Audio543609_track_types,
										R.array.Audio543609_track_files);
			}
            // if it's expanding, put up the progress indicator in the menu.
            if (Audio543609_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
            }
		}

		// Make sure pressing hardware volume buttons affects music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad layout
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 makes the primary color come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:	// Refresh playlist
				// place a marker in the list so we can return to it
				saveListScroll();

				// The manager rebuilds the playlist from the resource arrays, saves it and
				// broadcasts PLAYLIST_EXPANDED; the scroll marker saved just before lets
				// refreshTrackList return to the same row.
				expandPlaylist();

				getEventName();
				getString(R.string.Audio543609_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio543609");
				Analytics.trackEvent("Audio", "Refresh", null);

				handled = true;
				break;

			// Repeat entries in the menu need a playlist, while the repeat icon in onClick changes
			// the mode without that check.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

            // The text prefers the prepared service's now-playing title, appending the URI for a
            // remote item; otherwise the playlist's current item is used, and an empty result
            // falls back to a label-based string.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, LabelResolver.getLabel(this, selectedIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;

			// The shuffle entries leave handled false, so the superclass also receives these
			// items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

            case R.id.stop:
				if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/** Handle click events. */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play gives the service our playlist and the playlist's current index, or 0 without a
			// playlist; nothing happens until the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					// need to make sure the audio service has the current playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// now tell it to play it
					Intent playIntent =
							new Intent(audioService.getPlayAction(), null, this,
									audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getString(R.string.Audio543609_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio543609");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
                if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
                        // While the service plays this playlist, previous and next are sent to it.
                        // Otherwise only the local current index moves and the list is redrawn,
                        // without starting playback.
                        if (isPlayingPlaylist()) {
							Intent prevIntent =
									new Intent(audioService.getPrevAction(), null,
											this,
											audioService.getClass());
							startService(prevIntent);
                        } else if (playlist != null) {
							playlist.previous();

							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
			} else if (id == R.id.next) {
                        if (isPlayingPlaylist()) {
							Intent nextIntent =
									new Intent(audioService.getNextAction(), null, this, audioService.getClass());
							startService(nextIntent);
                        } else if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle icon toggles between SEQUENTIAL and SHUFFLE; each change shows a
				// toast with the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat icon cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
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

					default:
						break;
				}
			}
		}
	}

	/**
	 * Check for the storage permission on newer versions of Android, then set the
	 * selected track as a ringtone, notification sound or alarm sound
	 * @param type int - 1 ringtone, 2 notification, 3 alarm
	 * @param index int - position in playlist of selected item
	 */
	private void handleStoragePermission(final int type, final int index) {
		// The request is stored first because the permission prompts answer later and
		// onRequestPermissionsResult gets only the request code back.
		pendingPermissionType = type;
		pendingTrackIndex = index;

		// Check for the permission
		if (ContextCompat
				.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier denial, so the prompt
			// explains the need first; on OK the request uses pendingPermissionType, the same 1, 2
			// or 3, as its request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// explain why we need it before asking again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio543609.this, new String[]{
												"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
								"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		} else {
			// the permission is already granted, so set the sound right away
			switch (type) {
				case 1:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Nothing asynchronous follows when the permission is already granted, so the pending
			// request is cleared here.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ask the user to allow writing to the system settings
	 * @param type int - 1 ringtone, 2 notification, 3 alarm
	 * @param index int - position in playlist of selected item
	 */
	private void handleSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		// On OK the system write-settings screen opens for this package with request code 50, and
		// onActivityResult continues from there; negative and cancel drop the request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the sound types; a grant sets the remembered track, a
		// denial does nothing. Other codes go to the superclass, and the pending pair is cleared
		// in every case, so a later result cannot reuse an old track.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is shown: pause only while playing and while the service's
		// playlist is ours, so playback of another playlist shows play here.
		if (isPlaying && isPlayingPlaylist()) {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}

			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}

			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}

			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}

			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// onPrepareDialog runs on each showDialog call, so dialog 2's views are refilled from the
		// trackInfo fields even when the dialog object is reused.
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title
				TextView titleView =
						trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title = trackInfoTitle;
					else
						title = getString(R.string.track_has_no_title);

					titleView.setText(title);
				}

				// Set the artist
				View artistHeadingView =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView =
						trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
						trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, line and text are shown together for a non-empty value
				// and hidden together otherwise; the album, year, status and description sections
				// below repeat this pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// Set the album
				View albumHeadingView =
						trackInfoView.findViewById(R.id.album_heading);
				View albumLineView =
						trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView =
						trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				// Set the year
				View yearHeadingView =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLineView =
						trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView =
						trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				// Set the shoutcast details
				View shoutcastHeadingView =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView =
						trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
						trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				// Set the description
				View descriptionHeadingView =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
						trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable so that it runs after
						// the new description text has been laid out.
						final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (dialogId == 3) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// Streaming URL; get the metadata report from the 7.html page
					// but only if it isn't known to be a bad one
					if (isNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio543609TrackInfoDownloadListener(this, trackItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
					} else {
						// this page is known to have no metadata
						showTrackInfo(trackItem, TrackMetadata2.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					MetadataCallback callback = new Audio543609TrackInfoMetadataCallback(this, trackItem);
					if (trackItem.isAsset()) {
						// local file
						AssetInfoTask fileInfoTask = new AssetInfoTask(callback);
						trackInfoTask = fileInfoTask;
						try {
							String assetName = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
							fileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio543609TrackInfoFallbackRunnable(this, trackItem));
							}
						}
					} else {
						// remote file
						StreamInfoTask remoteInfoTask = new StreamInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// signal an error
				if (handler != null) {
					// With no pending item, for example after the progress dialog was cancelled,
					// the unavailable runnable is posted and an error event recorded.
					handler.post(new Audio543609TrackInfoUnavailableRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries matching the current modes are checked; a mode outside the listed
        // cases shows shuffle as on and repeat as off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem actualItem;
				switch (getShuffleMode()) {
					case SEQUENTIAL:
						actualItem = subMenu.findItem(R.id.shuffle_mode_off);
						break;

					case SHUFFLE:
					default:
						actualItem = subMenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if (actualItem != null) {
					actualItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem actualItem;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						actualItem = subMenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						actualItem = subMenu.findItem(R.id.repeat_mode_all);
						break;

					case OFF:
					default:
						actualItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (actualItem != null) {
					actualItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the write-settings screen. resultCode is not used;
		// canWriteSettings is asked again, and with a grant the pending request moves on to the
		// storage permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// write settings allowed - carry on with work
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					handleStoragePermission(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for an expandable playlist. refreshItem is captured so
		// startRefreshAnimation can expand it, and a deferred animation request starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshRunning) {
                startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// cancel(true) interrupts the metadata task; AsyncTask then calls onCancelled instead of
		// onPostExecute.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After returning from the background, an expandable playlist is refreshed according to
		// the manager's stored status: EXPANDED starts a new expansion and SAVED reloads the file
		// with the one-day max age; any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio543609_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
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
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// A START intent with BIND_AUTO_CREATE creates the service if needed; serviceBinding keeps
		// onStart from binding again until onStop resets it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// Bound so that downloads go to the shared cache, where the player finds offline copies.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers are registered only with the local broadcast manager, so they receive only
		// broadcasts sent through it inside this app's process.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The controls refresh with whatever service reference is present now, and
		// onServiceConnected refreshes them again once the connection arrives.
		refreshPlaybackControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on each stop unless the manager reports it is already
		// saving or expanding.
		if (playlistExpandable && !Audio543609_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding and unregistering mirror onStart, and the flags and fields are cleared so the
		// next onStart binds and registers again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Cached views are dropped so refreshPlaybackControls and setTitleText look them up again
		// after the restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2's view is inflated here once and kept in trackInfoView, which
			// onPrepareDialog and onSaveInstanceState read; OK and cancel both clear
			// showingTrackInfo.
			case 2:
				// create the layout first, in case it references any resources
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				// Cancelling the progress dialog cancels a running task, forgets the pending item
				// and removes dialog 3, so the next request creates a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// cancelling the progress dialog also cancels the track info task
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
			} else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(actionString)) {
			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
			if ("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionString)) {
				// Computed before the playlist is swapped, against the old playlist: true when the
				// service has no playlist or one matching ours.
				boolean playingPlaylist =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Need to preserve repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist replaces ours but keeps the modes read just before the swap,
				// then goes to the service, the list and the icons, and is saved again.
				Playlist loadedPlaylist = Audio543609_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();

					updateModeIcons();

					savePlaylist();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackControls();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
				// No usable saved file, so the playlist is rebuilt by a full expansion from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
				// The same swap as for PLAYLIST_LOADED, without the save because the expansion
				// request already asked the manager to save; the progress animation stops even if
				// no playlist arrived.
				boolean playingPlaylist =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Need to preserve repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio543609_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();

					updateModeIcons();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)) {
			} else if ("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.broadcast.ERROR".equals(actionString)) {
				// Only ERROR_EXPANDING stops the animation. A status string that names no
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
				String status =
						intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so these controls
            // follow only playback of this activity's playlist.
            if (!isPlayingPlaylist())
                return;
			if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(actionString)) {
				String stateString = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name IllegalArgumentException.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateString);
				switch(state) {
					// Preparing already shows the pause button, stops blinking and resets the
					// time, so the controls change before audio starts.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped clears a real title but leaves the no_track placeholder in place.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					// Playing reattaches everything through refreshPlaybackControls, which also
					// restarts the once-a-second progress loop.
					case Playing:
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Paused blinks the time instead of advancing it; progressUpdater stops by
					// itself because the service no longer reports playing.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}
                // refresh the list to get any changes to cache states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(actionString)) {
				// Position broadcasts move the bar and time text directly, also while the progress
				// loop is not running.
				if (seekBar != null) {
					int seekPos =
							intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
				String title;
                String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
				// New text after a stop clears the title while a real status is shown; empty or
				// missing text shows no_track.
				if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = text;
                    }
				}
				else {
					title = getString(R.string.no_track);
				}
				setTitleText(title);
			} else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(actionString)) {
			} else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(actionString)) {
				String title = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
				if (title != null)
					setTitleText(title);
			}
		}
	}

	/**
	 * The shared test for the controls, receivers and seek listener: a service, a playlist, and
	 * the service holding the same playlist by isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 write-settings access is granted at install, so only newer versions ask
		// Settings.System.canWrite.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getEventName() {
		// Always returns "audio_event": "Audio" lowercased plus "_event".
		return "Audio".toLowerCase() + "_event";
	}

	// hands the freshly loaded playlist to the service, keeping the current track in sync
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is not identical to ours, the current track is
				// carried over, but only if it is the same playlist; a different playlist returns
				// without handing ours to the service.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 3, but item 3 differs from the service's
					// current item; if that item sits at 5 in the new playlist, index becomes 5.
					// If neither the identity nor the URI lookup finds it, -1 fails isValidIndex
					// and the new playlist keeps its own index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service had a playlist, the new playlist takes over the service's
				// playback state before being handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	protected void expandPlaylist() {
		// Start the playlist expansion process
		Intent intent =
				new Intent("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.action.EXPAND", null,
						getApplicationContext(),
						Audio543609_PlaylistManager.class);

		// The manager receives a playlist built from these expander settings through its static
		// slot, with the resource array ids and file name in the intent; SAVE_AFTER_EXPANDING asks
		// it to write the JSON file when done.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio543609/playlist_120";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio543609_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio543609_track_files);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio543609_track_titles);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio543609_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543609_track_types);
		String filename = "Audio543609_playlist.json";
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Change menu to show a progress indicator
		startRefreshAnimation();
	}

	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, with this activity as context and both listeners, and
			// afterwards only receives new playlists.
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio543609));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the row saved by saveListScroll.
		restoreListScroll();

		if (playlist != null && audioService != null) {
			// This covers a playlist arriving after the service connected. Playback starts only if
			// the service is stopped, or paused on another playlist, so a playing service is never
			// interrupted; either way the request is consumed.
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist)) {
					// Just play the first track
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// updates the shared preference
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the playlist, the icon and the preference; commit writes
		// before returning.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor
	 * and ALL_TRACKS the plain icon in primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			final int color;
			switch(repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

    /** Store the passed in shuffle mode */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Turning shuffle on reshuffles our playlist every time, even if it was already shuffled.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist playlist2;
		if (audioService != null) {
			playlist2 = audioService.getPlaylist();
		} else {
			playlist2 = null;
		}
		if (playlist2 != null) {
			playlist2.shuffleMode = shuffleMode;
			// the service's playlist is only reshuffled when its order differs from ours
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !playlist2.hasSameOrder(playlist))) {
				playlist2.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only recolors it with primaryColor; SEQUENTIAL resets
	 * the drawable and uses secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			final int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Mode preferences live in one named private file, so any activity opening the same name sees
	 * them, unlike the scroll position stored through getPreferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
			"com.mivorio.dev712412.app984435.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode readShufflePref() {
		SharedPreferences prefs = getAppPreferences();
		// A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant
		// makes valueOf throw IllegalArgumentException.
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShufflePref();
		if (shuffleMode == null) {
			// Fallback to the current playlist, then the service
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readRepeatPref() {
		SharedPreferences prefs = getAppPreferences();
		// A missing key reads as OFF; an unknown stored name throws IllegalArgumentException.
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatPref();
		if (repeatMode == null) {
			// fallback to the current playlist, then the service
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private void showConfirmDialog(String prompt,
									 DialogInterface.OnClickListener listener,
									 DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button argument; back
		// or a touch outside goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String text) {
		// Reusing one Toast means a new message replaces the one on screen instead of queuing
		// behind it; empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTrackAsSound(int index, int assignment) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and a phone radio for ringtones. Then the item, the playlist folder and the
        // RingtoneManager type go to SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(assignment)),
                    Toast.LENGTH_LONG).show();
            return;
        }

		if (null != playlist) {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null) {
                if (item.type.isLiveStream()) {
					Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(assignment)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && assignment == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", assignment);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
        }
	}

	private String getSoundTypeName(int assignment) {
        String s;
        // Only the three RingtoneManager types map to a name; any other value throws
        // IllegalArgumentException. setTrackAsSound passes only those three constants.
        switch (assignment) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + assignment);
        }
        return s;
    }

	/**
	 * Check if the device has phone service needed for some features
	 * @return true if it does, false otherwise
	 */
	private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without a cellular radio, returns false.
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Restore the scroll place in the playlist
	 */
	private void restoreListScroll() {
		// Reads the row saved by saveListScroll from this activity's private preferences, 0 when
		// none was saved.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}
	}

	/**
	 * Records the scroll place in the playlist
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when there is none (NO_POSITION, as in an
			// empty list); the playlist's player state and current index are written next to it.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION) topIndex = 0;

			SharedPreferences prefs =
					getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					// We always save the scroll position in the list
					prefsEditor.putInt("listIndex", topIndex);

					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/** Shows the title of the current track, remembering it as the status text */
	private void setTitleText(String title) {
		// statusText is updated even when no title view exists, so the saved state and the
		// no_track checks see the latest title.
		statusText = title;
        if (titleView == null)
			titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

    private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String path) {
		// Resolves the cached file name to a path through the cache service and tests that path on
		// disk; it needs a bound cache service and a non-empty name.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Example: title "Song", album "LP", artist "Band", year "1999" gives "Song (LP, Band,
		// 1999)"; with only a year it is "Song (1999)". Remote items add a space and the URI, a
		// titleless item uses the URI alone, and the result always passes through the listening_to
		// format string.
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist)
							title += ", " + artist;
						if (haveYear)
							title += ", " + year;
					} else if (haveArtist) {
						title += artist;
						if (haveYear)
							title += ", " + year;
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					text = title;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					text = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	// fills in the track info fields shown by the track info dialog
	private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		String shoutcastText;
		// Null metadata or the shared empty instance leaves only the item title and an empty
		// status block. Otherwise the song title from the metadata follows the item title after a
		// blank line, and the status block lists online state, current and unique listeners, peak,
		// maximum and bitrate, one per line.
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are set to empty so onPrepareDialog hides those sections; only
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		// The task state is cleared at once. The posted runnable then swaps progress dialog 3 for
		// info dialog 2 with the scroll reset to the top, and records whether the URI is the
		// recorded bad one.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent("Audio", "Show Track Info",
							isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

    /**
     * Ask the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
        // that follow this request; the latter starts an expansion.
        Intent intent =
                new Intent("com.mivorio.dev712412.app984435.Audio543609.PlaylistManager.action.LOAD", null,
                        this,
                        Audio543609_PlaylistManager.class);
        String filename = "Audio543609_playlist.json";
        intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

        startService(intent);
    }

    // syncs the cache state of each playlist item with the cache and audio services
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background thread reads the activity's playlist and
         * services through it directly.
         */
        Audio543609 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean listUpdated = false;

            // With the audio service bound, each item is reconciled: a cached flag is dropped when
            // caching is off or its file is gone, a DOWNLOADED item becomes cached when its file
            // exists or NONE otherwise, QUEUED items are requeued when auto-download is on, and
            // PLAYING or STREAMING items other than the playing track become STOPPED.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingOn = CacheSettings.isCacheEnabled();
                boolean autoDownloadOn = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
					boolean playingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// playingPlaylist is checked wherever isPlayingTrack is used below, so rows
					// only count as playing while the service plays this playlist.
					AudioItem currentTrack = playingPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
					// isCancelled is checked per item, so the cancel(true) in onStop ends the loop
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isPlayingTrack = audioItem.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached) {
									// flagged items must still be on the device
									if (!(cachingOn && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(fromUri, false);
										listUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingOn && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									listUpdated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownloadOn && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isPlayingTrack)) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									listUpdated = true;
								}
							}
							// The playing row's cache state is then set to STREAMING, PLAYING or
							// PAUSED to match the service.
							if (playingPlaylist && isPlayingTrack) {
								// update the status to match the audio service
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									listUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									listUpdated = true;
								}
							}
                        }
                    }
                } else {
                    // audio service is not running
                    int trackCount = activity.playlist.size();
					// Without the audio service only the cached flag is reconciled; items that are
					// neither cached nor DOWNLOADED, and cached items whose file is still there,
					// are skipped with continue and leave listUpdated unchanged.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached) {
									if (cachingOn && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingOn && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								listUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return listUpdated;
        }

		@Override
		protected final void onCancelled() {
        }

		@Override
		protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws the list only when some item changed and the
            // task was not cancelled.
            Boolean listUpdated = (Boolean) result;
            if (!isCancelled() && listUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Point the playlist at the given track and ask the service to play it
     */
    private void playTrack(int trackIndex) {
        // The local current index moves first. Playback needs the adapter to return an item at
        // trackIndex and a service; otherwise only the index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

			final Intent playIntent =
                    new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

            titleView = null;	// to make sure it gets re-selected

            // If the service is not bound, the play intent is also used to bind again, and the
            // refresh is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }
}
