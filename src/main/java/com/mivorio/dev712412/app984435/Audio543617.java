/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, driving playback through a bound AudioService and downloads through a
 * bound AudioCacheService. The playlist is either built straight from resource arrays or, when
 * expandable, loaded and expanded by Audio543617_PlaylistManager, which takes and returns
 * playlists through its static setLoadedPlaylist/getLoadedPlaylist and reports back with local
 * broadcasts. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so player updates reach the UI only between those calls. Context
 * menu choices encode the action in the group id and the track position in the item id, leading to
 * sharing, caching, a track info dialog, or a permission chain that ends in SetRingtoneService.
 * Dialog, refresh-spinner and track-info state is kept in fields and round-tripped through the
 * saved instance Bundle.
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
 * Acts as click listener for the control buttons and as the adapter's context-menu and item-click
 * listener, which is why refreshPlaylistView passes this activity to PlaylistAdapter three times.
 */
public class Audio543617 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Dialog ids for the showDialog/onCreateDialog/onPrepareDialog flow: the progress dialog runs
	 * the metadata lookup and is replaced by the track info dialog when the lookup completes.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume the
	 * ringtone permission chain.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Last text passed to setTrackTitle; saved in the Bundle and compared with the no_track string
	 * to decide whether the title may be overwritten.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService and serviceBound only in onServiceConnected, so
	 * onStart skips a second bind while one is in flight; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each BlinkTimer tick flips the current-time view between visible and invisible while
	 * playback is paused; stopBlinking stops the timer and leaves the view visible.
	 */
	private boolean progressBlinkOn = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (progressBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity; dialog changes from metadata callbacks go through it.
	 */
	private final Handler mainHandler = new Handler();
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Placeholder colors until applyThemeColors replaces them from the tint or toolbar theme; the
	 * active color tints the main controls and an enabled mode icon, the inactive one a disabled
	 * mode icon.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	private int controlsColor;
	private boolean retainingInstance;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean refreshSpinning;
	/**
	 * Both stay -1 while no ringtone request is pending. pendingRingtoneRequest holds the context
	 * menu group (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track
	 * position that setAsRingtone receives as its first argument.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private int pendingRingtoneRequest = -1;
	private int pendingRingtoneType = -1;
	private static boolean showHints = true;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Track info dialog state: filled by fillStreamTrackInfo, shown by onPrepareDialog and saved
	 * in onSaveInstanceState so the dialog and its scroll position survive recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata the progress dialog is fetching; infoLoadTask is the running lookup,
	 * kept so the progress dialog's cancel or onDestroy can cancel it.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask infoLoadTask;
	/**
	 * Compared with a track uri in isNewTrackInfoHtml; a live stream whose uri equals it gets
	 * empty metadata instead of a new StreamInfoTask2. Declared volatile so a write from another
	 * thread is seen here.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * needRefreshAction keeps the refresh item in the options menu, playlistExpandable marks a
	 * playlist managed by the playlist manager, and autoPlayPending asks for track 0 to start once
	 * both the playlist and the bound service exist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private CacheSyncTask infoTask;
	/**
	 * Static, so every instance of this activity shares it; shouldShowAds asks it each time.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	/**
	 * Passed to LabelResolver to build the fallback share text when no track description is
	 * available.
	 */
	int labelIndex = -1;
	/**
	 * Polls the service once a second through seekBar.postDelayed and re-posts itself only while
	 * isPlaying is true, so pausing or stopping ends the loop until updatePlaybackUi posts it
	 * again. A position of -1 means no position and shows 0:00.
	 */
	private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int progress = audioService.getPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekProgressUpdater, 1000);
			}
		}
	};

	/**
	 * 0xffffffff (white, equal to int -1) is treated as "no color" here and in applyThemeColors;
	 * any other value becomes the controls bar background and is kept in controlsColor.
	 */
	@Override
	protected final void applyColors(int controlsColor, int tint) {
		if (controlsColor != 0xffffffff) {
			this.controlsColor = controlsColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsColor);
			}
		}

		applyThemeColors(tint);
	}

	/**
	 * Item ids carry the track position and group ids the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), decoded again in onContextItemSelected. The ringtone entry
	 * appears only where hasTelephony reports a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareContextItem) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Order matters: the control views must be inflated from the stub before the buttons are
	 * looked up, and the Bundle is read before the playlist branch because showingTrackInfo and
	 * pendingTrackItem choose the playlist's load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio543617_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking an
			// id set on the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// These keys are the literal values of the constants declared before onSaveInstanceState;
		// both sides must change together.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the visible title text; setTrackTitle also writes statusText back.
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not start the requested
		// track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent and its
		// broadcast will deliver the playlist. Expandability is recomputed only on a fresh start
		// because otherwise it came from the Bundle.
		if (Audio543617_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio543617_track_types, R.array.Audio543617_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio543617_PlaylistManager.isExpanding(this)) {
				// Only expansion shows the spinner; a plain load finishes without it.
				startRefreshSpinner();
			}
		} else {
			// Expandable playlists come from the manager's saved JSON file with a one-day limit,
			// 24 * 60 * 60 * 1000 = 86,400,000 ms. A missing or too old file produces
			// PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543617_track_types, R.array.Audio543617_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored track info dialog needs the saved playlist whatever its age.
				loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0 : 24 * 60 * 60 * 1000L);
			} else {
				// Fixed playlists are built synchronously from four parallel resource arrays, so
				// the list appears at once without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio543617/playlist_128";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio543617_track_files, R.array.Audio543617_track_titles, R.array.Audio543617_track_descriptions, R.array.Audio543617_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 equals 0xffffffff, so applyThemeColors reads the active color from the toolbar theme
		// rather than from a tint.
		applyThemeColors(-1);
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant and the answer is true; from M on
	 * it is Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * The refresh item is removed unless needRefreshAction is set. If expandPlaylist ran before
	 * the menu existed, startRefreshSpinner only set refreshSpinning, and the spinner is started
	 * here now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenuItem) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleOptionItem = shuffleModeMenu.findItem(itemId);
				if (shuffleOptionItem != null) {
					shuffleOptionItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatOptionItem = repeatModeMenu.findItem(itemId);
				if (repeatOptionItem != null) {
					repeatOptionItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not marked handled here, including the shuffle entries and the repeat entries when
	 * there is no playlist, are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expansion so refreshPlaylistView can scroll back
			// to it when the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getString(R.string.Audio543617_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio543617");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Share text prefers the service's now-playing text plus the uri for remote tracks, then
		// the selected playlist track, then a generic label. Example: now-playing "Song" on a
		// remote track gives the listening_to text for "Song" followed by a space and the track
		// uri.
		case R.id.share:
			String description = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem track = playlist.getCurrentItem();
				description = describeTrack(track);
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, LabelResolver.getLabel(this, labelIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			handled = true;
			break;

		// Stop is sent to the service as a started command with its stop action rather than a
		// direct method call.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateItemContextMenu. -1 means no track and
		// goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent serviceIntent = null;
			int groupId = item.getGroupId();

			switch (groupId) {
			// Groups 1 to 3 first need write-settings access, then storage permission; both paths
			// store the group and position in the pending fields and end in setAsRingtone.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			// Group 4 shares the chosen row's track, not the one currently playing.
			case 4:
				if (showShareContextItem) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							String description = describeTrack(track);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, LabelResolver.getLabel(this, labelIndex));
							}

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							startActivity(shareIntent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Stores the track and shows the progress dialog; onPrepareDialog then starts the
			// metadata lookup for pendingTrackItem.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						pendingTrackItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Groups 11 to 19 are handled here but are not added by onCreateItemContextMenu.
			case 11:
				// Builds a PendingIntent that plays this track through AudioService with the
				// playlist id, plus a second one that reloads the saved playlist, then hands the
				// play intent to the cache service so playback starts after the download. Live
				// streams and non-downloadable items are ignored.
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestId = IdGenerator.next();
						Playlist playlistCopy = playlist;
						String streamTitle = track.title;
						Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null) {
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlistCopy.id);
						}
						playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543617_PlaylistManager.getPackagePrefix());
						if (streamTitle != null && !streamTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", streamTitle);
						}
						Intent loadPlaylistIntent = Audio543617_PlaylistManager.createLoadIntent(this, "Audio543617_playlist.json");
						// Each PendingIntent gets a fresh request code from IdGenerator so an
						// earlier pending intent with the same action is not reused in its place.
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a started service command carrying the autoplay extras.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, playPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							getEventPrefix();
							getString(R.string.Audio543617_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio543617");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Queues a download without playback; when unbound it only sets serviceIntent, which
			// is sent after the switch.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(track.uri);
						} else {
							serviceIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrack(trackIndex);
				getEventPrefix();
				getString(R.string.Audio543617_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio543617");
				break;

			// Groups 16 and 17 pause or stop only when the chosen position is the current track of
			// the playlist the service holds; other rows are ignored.
			case 16:
				if (audioService != null  &&  playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				}
				break;

			case 17:
				if (audioService != null  &&  playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				}
				break;

			// Rewinds the track when it is current and marks its cached size 0 in the cache
			// service, then redraws all rows so their cache state updates.
			case 18:
				if (audioService != null  &&  playlist != null) {
					boolean autoDelete = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						}
						autoDelete = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						autoDelete = true;
					}

					if (autoDelete) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Removes the cached copy, directly when bound or through a DELETE command otherwise.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteItem(track.uri);
						} else {
							serviceIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", track.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			// Only the unbound cache paths and the pause or stop cases set serviceIntent; every
			// handled group returns true even when its conditions were not met.
			if (serviceIntent != null) {
				startService(serviceIntent);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Runs on return from the system write-settings screen. If access is now granted the stored
	 * group and position go on to the storage permission step; if not, the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneRequest != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRingtoneRequest, pendingRingtoneType);
				}
			} else {
				pendingRingtoneRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The player type is read from preferences on every start, before binding. Binding is
	 * asynchronous, so the closing updatePlaybackUi may still see no service and is repeated from
	 * onServiceConnected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound  &&  !serviceBinding) {
			serviceBinding = true;
			// The START action and player type travel with the bind intent so the service receives
			// them when it is created for this binding.
			Intent startIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound so that downloads go to the shared cache, where the player finds offline copies.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null until registered and set back to null in onStop, so each
		// receiver is registered once per start and stop pair.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Also re-finds the seek bar, which onStop cleared.
		updatePlaybackUi();
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The manager is seeded with an empty playlist carrying the key, modes and owner class, then
	 * told to expand the four resource arrays and save the result to Audio543617_playlist.json.
	 * Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent pmIntent = new Intent("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543617_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio543617/playlist_128";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio543617_PlaylistManager.setLoadedPlaylist(expander.build());
		pmIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543617_track_files);
		pmIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543617_track_titles);
		pmIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543617_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543617_track_types);
		pmIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543617_playlist.json");
		pmIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
	 * saved position. An auto-play request is served only when the service is bound and is
	 * stopped, or paused on another playlist, so it never interrupts this playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543617));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			restoreListPosition();

			if (playlist != null && audioService != null) {
				// An explicit track from the intent wins over autoPlayPending and is reset to -1
				// even if nothing started, so it is used at most once. With no request the method
				// returns early and leaves autoPlayPending unchanged.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Rotation recorded in onCreate from the default display.
	 */
	private int lastRotation = -1;

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position instead uses
	 * getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Keys in the activity preferences written by saveListPosition.
	 */
	static final String LISTINDEX = "listIndex";
	static final String CURRENTTRACK = "currentTrack";
	static final String PLAYERSTATE = "playerState";

	/**
	 * loadRepeatMode yields OFF when no mode was stored, so the playlist and service fallbacks
	 * apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * Same rule as getRepeatMode: SEQUENTIAL when nothing is stored, fallbacks only without
	 * preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * Scrolls to position 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		int position = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			position = prefs.getInt(LISTINDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		// Set true by onRetainCustomNonConfigurationInstance during a configuration change;
		// cleared on every pause.
		retainingInstance = false;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * an empty list, and that is stored as 0. The player state and current index are stored
	 * alongside; commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LISTINDEX, position);

					if (playlist != null) {
						editor.putString(PLAYERSTATE, playlist.playerState.name());
						editor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * another playlist's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
					String playbackState = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
					intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

					// PlaybackState.valueOf throws if the state extra is missing or not a constant
					// name.
					switch (AudioService.PlaybackState.valueOf(playbackState)) {
					// Resets the seek bar and time, stops blinking and clears the title unless it
					// already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Paused starts the blinking time display, which Playing, Preparing and
					// Stopped turn off again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Playing:
						// updatePlaybackUi sets the seek range and re-posts seekProgressUpdater
						// for the new playing state.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
					}

					// Every state change redraws all rows so the adapter can mark the playing row.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track label. While the service is stopped, a title
					// other than the no-track label is blanked rather than replaced.
					if (nowPlayingText == null  ||  nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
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
	 * Receives the manager's results. A loaded or expanded playlist replaces the local one, keeps
	 * the stored shuffle and repeat modes, is synced to the service and shown; a load that finds
	 * no usable file falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced: true when the service is bound and holds
				// either no playlist or the one this activity showed. Example: a service playing
				// another playlist gives !(false || (true && true)) = false, so the loaded list is
				// not forced onto it.
				boolean switchAfter = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio543617_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The stored modes override whatever the loaded file contained.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back so the saved file carries the current modes.
					savePlaylist();

					if (switchAfter) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					// Restores the blinking time display when the service is paused on this
					// playlist.
					if (audioService != null  &&  isPlayingPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No file, or one older than the requested age, leads to a fresh expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except no save is sent here because the expand intent
				// already asked the manager to save.
				boolean switchAfter = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio543617_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (switchAfter) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText shadows the field. Only ERROR_EXPANDING stops the spinner;
				// valueOf throws for a status name that is not a constant.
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
	 * Saving is skipped while the manager is still saving or expanding, so two writers do not
	 * target the file at once. Unbinding resets both bind flags, letting the next onStart bind
	 * again, and the cleared views are looked up afresh after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio543617_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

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

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels a running metadata lookup and drops the pending track so no dialog is prepared after
	 * destruction.
	 */
	@Override
	public void onDestroy() {
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingTrackItem = null;

		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Request codes 1 to 3 are the context menu groups. On a grant the stored track position goes
	 * to setAsRingtone with RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or
	 * TYPE_ALARM (4). The pending fields are cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True only when the service is bound and isSamePlaylist matches its playlist with this one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Bundle keys; onCreate reads the same literal strings.
	 */
	static final String GETTINGTRACKINFO = "GettingTrackInfo";
	static final String LASTBAD7HTML = "LastBad7Html";
	static final String SHOWINGTRACKINFO = "ShowingTrackInfo";
	static final String TRACKINFOTITLE = "TrackInfoTitle";
	static final String TRACKINFOALBUM = "TrackInfoAlbum";
	static final String TRACKINFOARTIST = "TrackInfoArtist";
	static final String TRACKINFOYEAR = "TrackInfoYear";
	static final String TRACKINFODESCRIPTION = "TrackInfoDescription";
	static final String TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
	static final String TRACKINFOSCROLLY = "TrackInfoScrollY";
	static final String NEEDREFRESHACTION = "NeedRefreshAction";
	static final String PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";
	static final String STATUSTEXT = "StatusText";
	static final String STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";

	/**
	 * The dialog's scroll offset is read from the live view only while the track info dialog is
	 * showing; otherwise no scroll key is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(GETTINGTRACKINFO, pendingTrackItem);
		}

		outState.putString(LASTBAD7HTML, lastBadTrackInfoHtml);

		outState.putBoolean(SHOWINGTRACKINFO, showingTrackInfo);
		if (showingTrackInfo  &&  trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACKINFOSCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(TRACKINFOTITLE, trackInfoTitle);
		outState.putString(TRACKINFOALBUM, trackInfoAlbum);
		outState.putString(TRACKINFOARTIST, trackInfoArtist);
		outState.putString(TRACKINFOYEAR, trackInfoYear);
		outState.putString(TRACKINFOSHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACKINFODESCRIPTION, trackInfoDescription);

		outState.putBoolean(STARTPROGRESSWHENACTIONREADY, refreshSpinning);
		outState.putBoolean(NEEDREFRESHACTION, needRefreshAction);
		outState.putBoolean(PLAYLISTISEXPANDABLE, playlistExpandable);
		outState.putString(STATUSTEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * After a stop, an expandable playlist is refreshed from the manager's persisted status:
	 * EXPANDED re-runs expansion and SAVED reloads the file if it is at most one day (86,400,000
	 * ms) old. Any other status keeps the current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio543617_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		// Decided by the shared adGate with the fixed key "none".
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio543617_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for remote
	 * tracks and wraps the result in the listening_to string. Example: title "Song", artist
	 * "Band", year "1999", no album, local track gives "Song (Band, 1999)". Without a title only
	 * the uri is used.
	 */
	private String describeTrack(
			AudioItem track) {
		String trackDesc = "";

		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					trackDesc = title + " (";
					if (hasArtist) {
						trackDesc += artist;

						if (hasAlbum) {
							trackDesc += ", " + album;
						}
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasAlbum) {
						trackDesc += album;

						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasYear) {
						trackDesc += year;
					}
					trackDesc += ")";
				} else {
					trackDesc = title;
				}

				if (track.isRemote()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					trackDesc = track.uri;
				}
			}
		}

		trackDesc = getString(R.string.listening_to, trackDesc);

		return trackDesc;
	}

	/**
	 * A negative position, such as RecyclerView's NO_POSITION (-1), is ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);
		getEventPrefix();
		getString(R.string.Audio543617_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio543617");
	}

	/**
	 * Takes the service from the binder's serviceRef. If the service already holds a non-empty
	 * playlist matching this one, the activity adopts the service's instance so both share one
	 * current index; if it holds none or an empty one, this list is handed over. A different
	 * non-empty playlist is left playing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null  &&  isPlayingPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null  &&  playerPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playerPlaylist)) {
						playlist = playerPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play requests that refreshPlaylistView could not serve because the service
				// was not yet bound are started here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			serviceBound = false;
		}
	};
	/**
	 * Selects the shared cache file first and then merges this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio543617_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			cacheServiceBound = false;
			// Drops the pending callback together with the cache binding.
			playerStateCallback = null;
		}
	};

	private PendingAction playerStateCallback;

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without a
	 * phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Flags that gate the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private ImageButton playButton;

	/**
	 * True only when the external storage state is MEDIA_MOUNTED, which setAsRingtone requires.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean showShareContextItem = true;
	private boolean showShareMenuItem = true;
	private Toast toast = null;

	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores it under
	 * REPEAT_MODE so getRepeatMode returns it later. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace the shown text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Shuffles the local list, then shuffles the service's list only when hasSameOrder says its
	 * order differs from the local one, so a list already in that order is not shuffled again. The
	 * mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The active color comes from the tint, or from the toolbar theme's text color when the tint
	 * is the 0xffffffff sentinel; the inactive color is the theme's secondary color for it.
	 * Shuffle and repeat start in the inactive color until the indicators recolor them.
	 */
	private void applyThemeColors(int firstTintColor) {
		if (firstTintColor != 0xffffffff) {
			activeIconColor = firstTintColor;
		} else {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		inactiveIconColor = activeIconColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeIconColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeIconColor);
		}
		TextView current = findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeIconColor);
		}
		TextView total = findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeIconColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs on every showDialog call, not only the first, so the metadata lookup starts anew each
	 * time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section's heading, divider and text are shown only when its value is non-empty
			// and hidden otherwise, so a previous track's section does not linger.
			if (showingTrackInfo  &&  trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String text = null;
					if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					titleView.setText(text);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after layout, when the description's
						// height is known.
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				// Live streams fetch stream status through StreamInfoTask2 unless the uri equals
				// lastBadTrackInfoHtml, in which case the dialog is shown with empty metadata.
				if (track.type.isLiveStream()) {
					if (isNewTrackInfoHtml(track.uri)) {
						pendingTrackItem = track;
						StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio543617TrackInfoDownloadListener(this, track));
						infoLoadTask = streamTask;
						streamTask.execute(new String[]{ track.uri });
					} else {
						showTrackInfo(track, TrackMetadata2.empty());
					}
				} else {
					pendingTrackItem = track;
					MetadataCallback fileCallback = new Audio543617TrackInfoMetadataCallback(this, track);

					// Asset paths are prefixed with the playlist folder when one is set; for
					// example folder "audio" and uri "a.mp3" open "audio/a.mp3". An IOException
					// clears the lookup state and posts the fallback runnable.
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
						infoLoadTask = assetTask;
						try {
							String path = track.uri;
							String basePath = playlist != null ? playlist.folder : null;
							if (basePath != null  &&  !"".equals(basePath)) {
								path = basePath + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							infoLoadTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio543617TrackInfoFallbackRunnable(this, track));
							}
						}
					} else {
						// Other tracks are read by StreamInfoTask from their uri with the same
						// callback.
						StreamInfoTask fileTask = new StreamInfoTask(fileCallback);
						infoLoadTask = fileTask;
						fileTask.execute(new String[]{ track.uri });
					}
				}
			} else {
				// A restored or stale request with no track closes the progress dialog with a toast
				// on the next main-thread turn.
				if (mainHandler != null) {
					mainHandler.post(new Audio543617TrackInfoUnavailableRunnable(this));
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Clears the lookup state at once, then on the handler's thread replaces the progress dialog
	 * with the info dialog scrolled to the top. removeDialog discards the progress dialog so the
	 * next request builds a new one.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata2 metadata) {
		infoLoadTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillStreamTrackInfo(track, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.trackEvent("Audio", "Show Track Info", isNewTrackInfoHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * metadata is compared by reference with TrackMetadata2.empty(); a real result appends its
	 * song title after two line breaks and fills the stream status lines, where a nonzero status
	 * reads as online. Example: title "Radio" and song "Tune" give "Radio", a blank line, then
	 * "Tune". Artist, album and year are always emptied, so their sections stay hidden.
	 */
	private void fillStreamTrackInfo(AudioItem track, TrackMetadata2 metadata) {
		String shoutcastText;
		if (metadata != null  &&  metadata != TrackMetadata2.empty()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + nl + nl + metadata.getSongTitle() : track.title;

			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ nl + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = track.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Called once per id until removeDialog; trackInfoView is kept for onPrepareDialog and
	 * onSaveInstanceState. Both closing paths of the info dialog clear showingTrackInfo so it is
	 * not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling removes the progress dialog only while a lookup is running, so the next
			// request creates a fresh dialog and task.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	private void startRefreshSpinner() {
		// Without the refresh item yet, the spinner is started once the menu is created.
		boolean saveRefreshSpinning = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			saveRefreshSpinning = false;
		}
		refreshSpinning = saveRefreshSpinning;
	}

	/**
	 * Also clears refreshSpinning so onCreateOptionsMenu will not restart the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private int autoPlayTrack = -1;

	/**
	 * The view is looked up lazily and cached; unlike the title view, onStop does not clear it.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The playlist goes through the manager's static slot, so it must be set before the SAVE
	 * command starts; the manager writes Audio543617_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.action.SAVE", null, this, Audio543617_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543617_playlist.json");
		Audio543617_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * OFF and any other mode use the plain icon in the inactive color; ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE only recolors and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The current index is set even when the service is not bound, so the selection moves without
	 * playback. With a bound service the whole playlist is handed over before the play command
	 * names the position; if the activity is not bound yet it also binds with the play intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Keeps statusText in step with the view so the title can be saved and compared later.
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

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the group and position, then either asks for WRITE_EXTERNAL_STORAGE, with an
	 * explanation dialog when the platform says one should be shown, and continues in
	 * onRequestPermissionsResult, or, when already granted, maps the group to a RingtoneManager
	 * type and calls setAsRingtone at once. Example: group 3 with the permission granted sets the
	 * stored track as the alarm sound.
	 */
	private void requestStoragePermission(int requestCode, int type) {
		pendingRingtoneRequest = requestCode;
		pendingRingtoneType = type;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// The stored group is the request code, so onRequestPermissionsResult
							// can tell the sound types apart.
							ActivityCompat.requestPermissions(Audio543617.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneRequest);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRingtoneRequest = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneRequest = -1;
						pendingRingtoneType = -1;
					}
				});

			} else {

				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			int ringtoneType = -1;
			switch (requestCode) {
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				break;

			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				break;

			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				break;
			}

			if (ringtoneType != -1) {
				setAsRingtone(pendingRingtoneType, ringtoneType);
			}

			pendingRingtoneRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Opens the system screen for this package; the answer arrives in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which continues to the storage step with the stored values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type) {
		pendingRingtoneRequest = requestCode;
		pendingRingtoneType = type;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRingtoneRequest = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneRequest = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Checks, in order, mounted storage, a valid position, a non-stream track and a phone for
	 * ringtones, each failure ending with a toast. On success SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist != null) {
			AudioItem track = null;
			if (playlist.isValidIndex(trackIndex)) {
				track = playlist.getItem(trackIndex);
			}
			if (track != null) {
				if (track.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
							.show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", track);
				intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
	 * IllegalArgumentException.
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
	 * Syncs the seek bar, times, title and buttons with the service, looking the seek bar up on
	 * every call since onStop clears it. For a prepared track of 185000 ms at position 61000, the
	 * bar's max becomes 185000 and its progress 61000, with both texts from TimeFormatter; -1 from
	 * the service falls back to 0:00.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null  &&  isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when nothing useful is shown, so
					// an error message or broadcast text already on screen is kept.
					if (trackTitleView == null  ||  statusText == null  ||  statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					String timeText = "0:00";
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						timeText = TimeFormatter.format(seekPos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);

					timeText = "0:00";
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeText = TimeFormatter.format(totalTime);
					}
					setTotalTimeText(timeText);

					// Restarts the once-a-second progress loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekProgressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the service plays this playlist;
				// setProgress calls from code arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service, or another playlist playing, the controls return to an idle
				// state and all rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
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
	 * Does nothing until the time view has been found, because the visibility reset needs it.
	 */
	private void stopBlinking() {
		if (blinkTimer != null  &&  currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause is shown only when playing and the service holds this playlist; otherwise play is
	 * shown, so exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying ? isPlayingPlaylist() : false;

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ImageButton pauseButton;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Checks that the cache service's path for the file exists on disk; false when unbound or the
	 * name is null or empty.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	// Hands the playlist to the service, keeping the playing track selected when the service already holds it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list is a different playlist, the method returns and leaves the service
		// untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isIdentical(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The old current index is kept when its item is the track the service is
					// playing; otherwise the playing track is searched in the new list by item,
					// then by uri. Example: if the playing track moved from position 2 to 5 during
					// expansion, indexOf finds 5 and the new list selects it.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1  ||  !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Checks the cache entry of each track in the playlist against the cached files
	 * and the player's state. Queued tracks are downloaded when auto-download is on.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it on a background thread.
		 */
		Audio543617 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist == null  ||  activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				return result;
			}

			boolean myCacheEnabled = CacheSettings.isCacheEnabled();
			boolean myAutoDownload = CacheSettings.isAutoDownloadEnabled();

			// With the player bound the task also fixes play states: a PLAYING or STREAMING entry
			// that is not the current track becomes STOPPED, and the current track is marked
			// STREAMING, PLAYING or PAUSED from the service.
			if (activity.audioService != null) {
				boolean inCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem playingItem = inCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = activity.playlist.size();
				for (int i = 0 ; i < trackCount  &&  !isCancelled() ; ++i) {
					AudioItem track = activity.playlist.getItem(i);
					if (track != null) {
						String trackUri = track.uri;
						boolean isCurrentTrack = track.isSameAs(playingItem);

						if (activity.cacheService.hasItem(trackUri)) {
							CacheItem ci = activity.cacheService.getItem(trackUri);
							// A cached flag is kept only when caching is on and the file exists; a
							// DOWNLOADED entry without the flag gets it, or falls back to NONE
							// when its file is gone.
							if (ci.cached) {
								if (!(myCacheEnabled && activity.isCachedFilePresent(ci.fileName))) {
									activity.cacheService.setItemFlag(trackUri, false);
									result = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (myCacheEnabled && activity.isCachedFilePresent(ci.fileName)) {
									activity.cacheService.setItemFlag(trackUri, true);
								} else {
									activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}

							CacheItem.CacheState state = ci.state;
							// Queued items are sent for download only with auto-download enabled,
							// and never for live streams or non-downloadable items.
							if (myAutoDownload  &&  state == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(track.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING) {
								if (!inCurrentList  ||  !isCurrentTrack) {
									activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						if (isCurrentTrack  &&  inCurrentList) {
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setItemStatus(trackUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
			} else {
				// Without the player only the cached flags are reconciled; continue skips entries
				// that needed no change, so result is set only for changed ones.
				int trackCount = activity.playlist.size();
				for (int i = 0 ; i < trackCount  &&  !isCancelled() ; ++i) {
					AudioItem track = activity.playlist.getItem(i);
					if (track != null) {
						String trackUri = track.uri;
						if (activity.cacheService.hasItem(trackUri)) {
							CacheItem ci = activity.cacheService.getItem(trackUri);
							if (ci.cached) {
								if (!(myCacheEnabled && activity.isCachedFilePresent(ci.fileName))) {
									activity.cacheService.setItemFlag(trackUri, false);
								} else {
									continue;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (myCacheEnabled && activity.isCachedFilePresent(ci.fileName)) {
									activity.cacheService.setItemFlag(trackUri, true);
								} else {
									activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							result = true;
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The background result decides whether all rows are redrawn; a cancelled task redraws
			// nothing.
			Boolean mustNotify = (Boolean) result;
			if (!isCancelled()  &&  mustNotify) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent pmIntent = new Intent("com.mivorio.dev712412.app984435.Audio543617.PlaylistManager.action.LOAD", null, this, Audio543617_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543617_playlist.json");
		pmIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(pmIntent);
	}

	/**
	 * True for any non-null value that differs from lastBadTrackInfoHtml.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		return html != null  &&  !html.equals(lastBadTrackInfoHtml);
	}

	/**
	 * Play hands over the whole playlist and sends its current index, or 0 without a playlist.
	 * Previous and next go to the service when it plays this playlist; otherwise they only move
	 * the local selection and redraw the rows without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventPrefix();
					getString(R.string.Audio543617_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio543617");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each change announced with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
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
}
