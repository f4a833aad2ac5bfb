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
 * Acts as the click listener for its own transport buttons and as the PlaylistAdapter's
 * context-menu and row-click listener, so adapter rows call back into onCreateItemContextMenu and
 * onItemClick here.
 */
public class Audio543560 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstStart = true;
	/**
	 * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with
	 * the key "none".
	 */
	private static MivorioActivity.AdGate accessChecker = new MivorioActivity.AdGate();
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the
	 * progress dialog opens first and the track info dialog replaces it once metadata arrives.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request codes for the storage permission prompt; the same value is kept in
	 * pendingRequestCode and comes back in onRequestPermissionsResult, where it selects the
	 * RingtoneManager type to set.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;
	/**
	 * The screen's own playlist, which may be a different object from the service's playlist;
	 * isPlayingThisPlaylist compares the two before transport commands or player broadcasts are
	 * acted on.
	 */
	private Playlist playlist;
	/**
	 * Filled from the binder in playerConnection and null until the first connection; onDestroy
	 * drops it, while onStop only unbinds.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Together these keep onStart from issuing a second bind while one is still pending:
	 * serviceBinding is set when bindService is called, serviceBound once the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PendingAction cacheMonitor;
	private Audio543560.CacheSyncTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Passed to LabelResolver.getLabel to build fallback share text.
	 */
	int currentIndex = -1;
	/**
	 * Mirror of the text last put in the title view by setTrackTitle; saved in the instance state
	 * and compared with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;
	/**
	 * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
	 * replays it once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * True only for an expandable playlist; decides whether onCreateOptionsMenu keeps the refresh
	 * item.
	 */
	private boolean refreshNeeded;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int backgroundColor;
	/**
	 * Action and playlist row waiting on a permission or write-settings grant; -1 in either means
	 * nothing is waiting, and the paths that end a request reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestPosition = -1;
	private View trackInfoView;
	private Toast toast = null;
	private int playTintColor = 0xdfffffff;
	private int indicatorTintColor = 0xdfffffff;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean statusVisible = false;
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none, and it is reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means the progress dialog flow is active, and it
	 * is saved in the instance state so a recreated screen can bring the info dialog back.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI that isNewBadHtml compares against; volatile so a write from a worker thread is seen by
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; its OK button and its cancel listener clear it.
	 */
	boolean trackInfoShowing;

	// toggles the current time text while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Applies the stored phase and then flips it, so successive ticks alternate
				// between visible and invisible; stopBlinking later forces the view visible again.
				if (statusVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Builds the controls and list, restores saved state, then gets a playlist in one of three
	 * ways: starting a load of the saved expandable playlist, building a fixed one from resource
	 * arrays at once, or waiting for a load the playlist manager already has running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio543560_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 leaves the controls with the id declared in their own layout,
			// which applyColors(int, int) later looks up.
			stub.setInflatedId(-1);
			View mainView = stub.inflate();
			if (mainView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Only play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons just get this activity as listener.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// The layout must contain the recycler: it is dereferenced without a check here and in
		// later methods.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// wasShowingInfo also becomes true when a metadata fetch was interrupted by recreation,
		// since pendingTrackItem survived in the bundle.
		boolean wasShowingInfo = false;
		if (savedInstanceState != null) {
			wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = wasShowingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) wasShowingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title right away, before any service connection exists.
			if (statusText != null) setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is taken only on a fresh start; after recreation the bundle is non-null and
		// autoPlayTrack stays -1, so a rotation does not restart a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the playlist manager is already loading, no second request is sent; the playlist
		// arrives later through PlaylistManagerReceiver, which onStart registers.
		if (!Audio543560_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543560_track_types, R.array.Audio543560_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// use any saved playlist regardless of age while track info is being restored
				long maxitemage = 86400000L;
				if (trackInfoShowing || wasShowingInfo) {
					maxitemage = 0L;
				}
				// maxitemage is 86400000 ms, which is 24 hours, unless it was set to 0 just above.
				loadPlaylist(maxitemage);
			}
			else {
				// Fixed playlists are built synchronously from the resource arrays, carrying the
				// stored shuffle and repeat modes and the same key expandPlaylist uses, so no
				// manager round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio543560/playlist_73";
				expander = expander.addTracks(this, R.array.Audio543560_track_files, R.array.Audio543560_track_titles, R.array.Audio543560_track_descriptions, R.array.Audio543560_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the expandable flags are recomputed since no bundle holds them; an
			// expansion in progress gets its spinner, either now or, through progressPending, once
			// the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio543560_track_types, R.array.Audio543560_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio543560_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation time is kept in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyColors to take the play tint from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * A color of -1 leaves the controls' background unchanged; the tint is always passed on, where
	 * -1 again means the theme's text color.
	 */
	@Override
	protected final void applyColors(int color, int tintColor) {
		if (color != -1) {
			backgroundColor = color;
			LinearLayout musicLayout = findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(backgroundColor);
			}
		}
		applyColors(tintColor);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		return accessChecker.isAllowed(this, "none");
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
	 * The share item is pinned to the action bar when sharing is on; the refresh item stays only
	 * for expandable playlists, and its reference is kept so startRefreshProgress can expand it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a spinner request that arrived before this menu existed.
			if (progressPending) startRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat radio items follow
	 * the stored modes; for example a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single,
	 * and any mode besides ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int shuffleMenuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(shuffleMenuItemId);
				if (item != null) item.setChecked(true);
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(repeatMenuItemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; the shuffle items leave handled false, so they also reach
	 * the superclass after the mode is set.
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
				// The scroll position is saved before the re-expansion so restoreListPosition can
				// return to it when the new playlist is shown.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio543560_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio543560");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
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
			case R.id.share:
				// Share text prefers the service's now-playing text when it has a prepared track,
				// adding the URI for remote items; otherwise the local playlist's current track is
				// described, and a label for currentIndex is the last fallback.
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
						nowPlayingText += currentTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(track);
				}
				if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
				Intent smsIntent = new Intent(Intent.ACTION_SEND);
				smsIntent.setType("text/plain");
				smsIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(smsIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					// Commands go to the service as started-service intents built from its own
					// action string and class, not as calls on the bound object.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each item's id is a playlist index and its group id picks the action; groups 1 to 4 and 6
	 * match the entries onCreateItemContextMenu adds. An id of -1 and any unknown group go to the
	 * superclass, while every listed group returns true even when its action did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled)
				{
					// On API 23 and later the app must first hold the write-settings grant;
					// without it the user is offered the system settings screen, and the storage
					// permission step follows through onActivityResult.
					if (canWriteSettings()) {
						setAudioWithPermission(PERMISSION_SET_RINGTONE, index);
					}
					else {
						requestWriteSettings(PERMISSION_SET_RINGTONE, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings()) {
						setAudioWithPermission(PERMISSION_SET_NOTIFICATION, index);
					}
					else {
						requestWriteSettings(PERMISSION_SET_NOTIFICATION, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings()) {
						setAudioWithPermission(PERMISSION_SET_ALARM, index);
					}
					else {
						requestWriteSettings(PERMISSION_SET_ALARM, index);
					}
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent smsIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String nowPlayingText = getNowPlayingText(track);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, LabelResolver.getLabel(this, currentIndex));
							}
							smsIntent = new Intent(Intent.ACTION_SEND);
							smsIntent.setType("text/plain");
							smsIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (smsIntent != null) startActivity(smsIntent);
				}
				break;
			case 6:
				// The item is stored for onPrepareDialog, which starts the metadata fetch when the
				// progress dialog is shown.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						pendingTrackItem = track;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case 11:
				// The play event is logged only when a download with autoplay was actually
				// requested.
				if (addTrackToCache(index)) {
					getEventName();
					getString(R.string.Audio543560_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio543560");
				}
				break;
			case 12:
				queueTrackForDownload(index);
				break;
			case 13:
				cancelQueuedDownload(index);
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getString(R.string.Audio543560_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio543560");
				break;
			case 16:
				// Pause and stop act only when the service is playing this playlist and this row
				// is its current track, so a menu on another row leaves playback alone.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the size the cache holds for the row's URI to 0; for the track now playing it
			// also rewinds to the start. The rows are redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				removeTrackFromCache(index);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, stores it as the
	 * PLAYLIST_MODE preference and updates the icon; statusText, when non-empty, is shown as a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameOrder says its order differs
				// from the local list just shuffled, or when there is no local list.
				boolean isNewPlaylist = (playlist != null) ? (!audioPlaylist.hasSameOrder(playlist)) : true;
				if (isNewPlaylist) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so a following getShuffleMode reads the new mode
				// back; loadShuffleMode parses this name with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) showToast(statusText);
	}

	/**
	 * Same pattern as setShuffleMode: the service, the local playlist, the REPEAT_MODE preference
	 * and the icon all receive the mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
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
		if (statusText != null && statusText.length() > 0) showToast(statusText);
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettings; on return the grant
	 * is checked again, and if present the stored action resumes at the storage permission step,
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
					setAudioWithPermission(pendingRequestCode, pendingRequestPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI for
	 * remote items, and uses the bare URI when there is no title. For example title "Song", artist
	 * "A", no album and year "1999" give "Song (A, 1999)". The result is then formatted into the
	 * listening_to string, which happens even when the description is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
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
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				nowPlayingText = title;
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Each mode picks its icon and tint; the filter after the switch applies the chosen tint, and
	 * the default branch sets its own icon and tint and returns.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView == null) return;
		int colorResId;
		switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorResId = indicatorTintColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorResId = playTintColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				colorResId = playTintColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		imageView.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * One Toast is created lazily and reused, so each new message updates that toast's text before
	 * showing it.
	 */
	private void showToast(String statusText) {
		if (statusText != null && statusText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(statusText);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the action first so the asynchronous branches can finish it later. Without storage
	 * permission it either explains with a dialog and then asks, or asks at once; with it, the
	 * sound is set now and the pending pair is cleared.
	 */
	private void setAudioWithPermission(int requestCode, int playlistIndex) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = playlistIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds requestCode here, so
								// onRequestPermissionsResult receives the same action code.
								ActivityCompat.requestPermissions(Audio543560.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestPosition = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);  // result arrives in onRequestPermissionsResult(int, String[], int[])
			}
		}
		else {
			// A code other than the three sets no sound but still clears the pending pair.
			switch (requestCode) {
				case PERMISSION_SET_RINGTONE:
					setAudioAs(playlistIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					setAudioAs(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					setAudioAs(playlistIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestPosition = -1;
		}
	}

	/**
	 * Stores the action, then asks the user to open the write-settings screen; the positive button
	 * starts it with request code 50 for onActivityResult, and declining or cancelling clears the
	 * stored pair.
	 */
	private void requestWriteSettings(int requestCode, int playlistIndex) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = playlistIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Checks storage, playlist, index, item type and phone capability in that order, toasting and
	 * returning on the first failure, then hands item, playlist folder and sound type to
	 * SetRingtoneService.
	 */
	private void setAudioAs(int playlistIndex, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(playlistIndex)) {
			item = playlist.getItem(playlistIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// Live streams are refused for every sound type.
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs hasPhone; notification and alarm sounds are allowed on any
		// device.
		if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Only one permission is requested, so grantResults[0] decides; the row comes from
	 * pendingRequestPosition because the callback carries no playlist index. The pending pair is
	 * cleared afterwards for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestPosition = -1;
	}

	/**
	 * True only when bound and isSamePlaylist matches the service's playlist with the local one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Play always hands the local playlist to the service first; prev and next drive the service
	 * only when it plays this playlist, otherwise they just move the local cursor and redraw rows
	 * without sound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				Playlist pl = playlist;
				audioService.setPlaylist(pl);
				audioService.startIndex = 0;
				Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the index sent is 0.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				svcIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
				svcIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
				startService(svcIntent);
				getEventName();
				getString(R.string.Audio543560_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio543560");
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

	/**
	 * Entries store the row index as item id and the action as group id, which
	 * onContextItemSelected decodes. Nothing is added for a missing playlist or an index
	 * isValidIndex rejects; the ringtone entry also needs hasPhone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhone()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll row and player state current for
		// restoreListPosition.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Keys must match the ones onCreate reads. The info dialog's scroll offset is read from the
	 * live view just before saving, so the restored dialog can scroll back to it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Re-reads the player type, binds the player and cache services, registers the three local
	 * receivers and draws the controls from whatever service is known now; playerConnection
	 * redraws them once the bind completes.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Binding uses the START action intent with BIND_AUTO_CREATE, so the service is
			// created if it is not running.
			Intent svcIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
			bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound so that downloads go to the shared cache, where the player finds offline copies.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, and onStop unregisters it and
		// nulls the field, so registrations do not stack across start and stop.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		refreshPlaybackUi();
	}

	/**
	 * The playlist itself goes to the manager through its static setCurrentPlaylist holder; the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.action.SAVE", null, this, Audio543560_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543560_playlist.json");
		Audio543560_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. The cached title and seek
	 * bar views are dropped so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio543560_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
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
		// A null titleView also makes refreshPlaybackUi rewrite the title from the service.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Cancels any metadata fetch, forgets the pending track and stops the blink timer before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (blinker != null) blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework is keeping state across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates the adapter the first time and later just swaps its playlist, then scrolls back to
	 * the saved row. An intent's autoplay track wins over autoPlayPending; either plays only when
	 * the service is stopped, or paused on another playlist. For example, with the service paused
	 * on this playlist nothing starts, yet autoPlayTrack is still reset to -1.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543560));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Without a playlist and a service the autoplay request stays set for playerConnection to
		// run.
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Reads as stopped, or else paused with a different playlist, since && binds tighter
			// than ||.
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else {
			if (!autoPlayPending) return;
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * Moves the local cursor, fetches the row through the adapter, hands the playlist to the
	 * service and sends PLAY with the index. If the adapter has no item there or the service is
	 * unknown it stops after moving the cursor. When not bound it binds with the same intent and
	 * leaves the redraw to playerConnection.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
		if (track == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		svcIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
		startService(svcIntent);
		// Forces refreshPlaybackUi to take the new track's title from the service.
		titleView = null;
		if (!serviceBound) {
			serviceBinding = true;
			bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		refreshPlaybackUi();
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getString(R.string.Audio543560_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio543560");
	}

	/**
	 * Publishes an expander-built playlist through the manager's static holder and sends EXPAND
	 * with the resource array ids and file name; SAVE_AFTER_EXPANDING has the manager write the
	 * file itself, and the reply arrives as PLAYLIST_EXPANDED, which stops the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543560_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio543560/playlist_73";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist pl = expander.build();
		Audio543560_PlaylistManager.setCurrentPlaylist(pl);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543560_track_files);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543560_track_titles);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543560_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543560_track_types);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543560_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * A named preferences file for the modes, separate from the activity-private file that
	 * getPreferences gives saveListPosition.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * An absent key yields SEQUENTIAL; valueOf throws IllegalArgumentException if the stored text
	 * is not a constant name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * The playlist and service fallbacks are used only when loadShuffleMode returns null, which
	 * happens only if getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only recolors it with the play tint; SEQUENTIAL
	 * resets the icon and uses the indicator tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton == null) return;
		int colorResId;
		switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorResId = indicatorTintColor;
				break;
			case SHUFFLE:
				colorResId = playTintColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		imageButton.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Runs on every showDialog. For track info it fills the kept view from the trackInfo fields;
	 * for progress it starts the fetch for pendingTrackItem and parks the task in trackInfoTask so
	 * a cancel or onDestroy can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View ruleView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description follow one pattern: heading, rule
				// and text are shown only when the value is non-empty, otherwise all three are
				// hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ruleView != null) ruleView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				ruleView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ruleView != null) ruleView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				ruleView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ruleView != null) ruleView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				ruleView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ruleView != null) ruleView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				ruleView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the scroll view has laid
							// out its new text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (ruleView != null) ruleView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams use StreamInfoTask2 unless their URI equals lastBadHtml, in which
				// case the dialog opens at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						StreamInfoTask2 task = new StreamInfoTask2(new Audio543560TrackInfoDownloadListener(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else {
						showTrackInfo(audioItem, TrackMetadata2.empty());
					}
				}
				else {
					pendingTrackItem = audioItem;
					MetadataCallback callback = new Audio543560TrackInfoMetadataCallback(this, audioItem);
					// Bundled tracks are read from assets, prefixed by the playlist folder when
					// one is set: folder "audio" and URI "a.mp3" open "audio/a.mp3", while a null
					// or empty folder opens the URI as is.
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetFolder = playlist != null ? playlist.folder : null;
							String assetPath = audioItem.uri;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException ex) {
							// If the asset cannot be opened the fetch is abandoned and a fallback
							// runnable is posted for after this call.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) mainHandler.post(new Audio543560TrackInfoFallbackRunnable(this, audioItem));
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else {
				// Removal and toast are posted so they run after the current showDialog call has
				// finished.
				if (mainHandler != null) mainHandler.post(new Audio543560TrackInfoUnavailableRunnable(this));
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio543560_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Returning from the stopped state, an expandable playlist is refreshed by the manager's
	 * stored status: EXPANDED triggers a new expansion, SAVED reloads the file with the 24-hour
	 * age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio543560_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used here are named; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * From API 23 writing system settings needs a grant the user gives in settings; earlier
	 * versions skip that step.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Treated as a phone when the TelephonyManager is unavailable or reports any phone type other
	 * than NONE.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reconciles the cache records of every playlist track with the files on disk and, when the
	 * player is known, with its state, on a background thread. The activity field must be set
	 * before execute. doInBackground returns whether any record changed, and onPostExecute redraws
	 * the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio543560 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] result) {
			boolean bucket = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean autoOffline = CacheSettings.isCacheEnabled();
				boolean autoDownloads = CacheSettings.isAutoDownloadEnabled();
				int count = 0;
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of the service's current item.
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem c = activity.cacheService.getItem(uri);
								// A record flagged as cached whose file is missing loses the flag;
								// when offline caching is off the file check fails too, so the
								// flag is cleared.
								if (c.cached) {
									boolean offlineFileExists = autoOffline && activity.cacheService != null && c.fileName != null && c.fileName.length() > 0 && new File(activity.cacheService.getItemPath(c.fileName)).exists();
									if (!offlineFileExists) {
										activity.cacheService.setItemFlag(uri, false);
										bucket = true;
									}
								}
								else {
									// A finished download not yet flagged is flagged if its file
									// exists, else reset to NONE.
									if (c.state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloadExists = autoOffline && activity.cacheService != null && c.fileName != null && c.fileName.length() > 0 && new File(activity.cacheService.getItemPath(c.fileName)).exists();
										if (downloadExists) {
											activity.cacheService.setItemFlag(uri, true);
										}
										else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										bucket = true;
									}
								}
								CacheItem.CacheState dbCacheState = c.state;
								// With auto-download on, queued remote tracks that are not live
								// streams are enqueued again.
								if (autoDownloads && dbCacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if (dbCacheState == CacheItem.CacheState.PLAYING || dbCacheState == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING records on rows other than the
									// service's current track become STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										bucket = true;
									}
								}
							}
							// The service's current track is stamped with its live state:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// player leaves the record as is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									bucket = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									bucket = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the file checks run.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem c = activity.cacheService.getItem(uri);
								if (c.cached) {
									boolean offlineFileExists = autoOffline && activity.cacheService != null && c.fileName != null && c.fileName.length() > 0 && new File(activity.cacheService.getItemPath(c.fileName)).exists();
									if (!offlineFileExists) {
										activity.cacheService.setItemFlag(uri, false);
										bucket = true;
									}
								}
								else {
									if (c.state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloadExists = autoOffline && activity.cacheService != null && c.fileName != null && c.fileName.length() > 0 && new File(activity.cacheService.getItemPath(c.fileName)).exists();
										if (downloadExists) {
											activity.cacheService.setItemFlag(uri, true);
										}
										else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										bucket = true;
									}
								}
							}
						}
					}
				}
			}
			return bucket;
		}

		@Override
		protected final void onPostExecute(Object boolResult) {
			// The background result is a Boolean; it is unboxed after checking the task was not
			// cancelled.
			Boolean bucket = (Boolean)boolResult;
			if (!isCancelled() && bucket) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Starts a download that plays the track when done. The PLAY intent carries index, playlist
	 * id, manager preference prefix, title and a PendingIntent that reloads the saved playlist.
	 * Returns true only when the download was requested; a missing, non-remote or live item
	 * returns false.
	 */
	private boolean addTrackToCache(int index) {
		if (playlist == null) return false;
		AudioItem item = playlist.getItem(index);
		if (item != null && item.isRemote()) {
			if (!item.type.isLiveStream()) {  // live streams are not cached
				// A fresh request code for each PendingIntent keeps two tracks' play intents
				// apart, since PendingIntents that differ only in extras are otherwise treated as
				// the same one.
				int requestCode = IdGenerator.next();
				Playlist pl = playlist;
				String title = item.title;

				Intent playTrack = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
				playTrack.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
				playTrack.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
				if (pl != null) playTrack.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", pl.id);
				playTrack.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543560_PlaylistManager.getPrefsName());
				if (title != null && !title.isEmpty()) {
					playTrack.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
				}
				Intent loadIntent = Audio543560_PlaylistManager.createLoadIntent(this, "Audio543560_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				playTrack.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, playTrack, 0);

				if (playTrackIntent != null) {
					// With the cache bound the call goes direct; otherwise the same request is
					// sent as a DOWNLOAD intent with AUTOPLAY and the play PendingIntent.
					if (cacheService != null) {
						cacheService.download(item.uri, false, true, playTrackIntent);
					}
					else {
						Intent cachePlaylistIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						cachePlaylistIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item.uri);
						cachePlaylistIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
						cachePlaylistIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playTrackIntent);
						startService(cachePlaylistIntent);
					}
					return true;
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
		}
		return false;
	}

	/**
	 * Queues a remote non-live track without autoplay, directly when bound or through a DOWNLOAD
	 * intent with AUTOPLAY false.
	 */
	private void queueTrackForDownload(int index) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item != null  && item.isRemote()) {
			if (!item.type.isLiveStream()) {  // live streams are not queued for download
				if (cacheService != null) {
					cacheService.enqueueDownload(item.uri);
				}
				else {
					Intent requestIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					requestIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item.uri);
					requestIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
					startService(requestIntent);
				}
			}
		}
	}

	/**
	 * Acts only while the cache service is bound; there is no intent fallback here.
	 */
	private void cancelQueuedDownload(int index) {
		if (playlist != null && cacheService != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				cacheService.cancelDownload(item.uri);
			}
		}
	}

	/**
	 * Deletes the cached copy for the row's URI, through the bound service or a DELETE intent.
	 */
	private void removeTrackFromCache(int index) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			if (cacheService != null) {
				cacheService.deleteItem(item.uri);
			}
			else {
				Intent deleteIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item.uri);
				startService(deleteIntent);
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A tint of -1 takes the toolbar theme's text color as the play tint, keeping the previous
	 * value when the theme attribute is absent. Indicators start from the play tint and, with a
	 * theme, get the secondary color derived from it; play, pause, prev, next and the title and
	 * time texts use the play tint, shuffle and repeat the indicator tint.
	 */
	private void applyColors(int tintColor) {
		if (tintColor == -1) {
			int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				playTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
			}
		}
		else {
			playTintColor = tintColor;
		}
		indicatorTintColor = playTintColor;
		int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			indicatorTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorTheme), playTintColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(playTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(playTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(playTintColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(playTintColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(playTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(playTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(playTintColor);
		}
	}

	// hands the newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. Playlist.prepare() runs before the
		// comparisons. The callers have already stored the new list in the playlist field, so
		// isIdentical checks the service's list against it.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isIdentical(playlist)) {
					// A different playlist stays with the service untouched.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Finds the service's current track in the new list: the old index is kept if
					// it still points at that track, else the track is searched by item and then
					// by URI. For example, if old index 3 no longer holds playing track X and X
					// sits at 5 in the new list, 5 becomes the current index.
					int oldIndex = oldPlaylist.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							oldIndex = newPlaylist.indexOf(currentTrack);
							if (oldIndex == -1) oldIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else {
							oldIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldIndex)) newPlaylist.setCurrentIndex(oldIndex);
				}
				// The new list takes over the player's state before the service receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the local one with the
	 * stored modes applied and is synced to the service; a playlist that was not loaded leads to a
	 * fresh expansion; an expansion error only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean bucket = false;
			if ("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it asks whether the service had no list
				// or the previous local one.
				bucket = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio543560_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded list back through the manager after it gained the stored
					// modes and any synced index.
					savePlaylist();
					if (bucket) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				bucket = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio543560_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (bucket) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stops the spinner whether or not the manager had a playlist to give.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusResult = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
				if (statusResult != null) {
					// valueOf throws for a status text that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusResult);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from player broadcasts; every broadcast is ignored while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						// A track being prepared resets seek bar and clock and shows the new
						// title.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player blanks a real title but leaves the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					case Playing:
						// Playing redraws the whole control bar, which also restarts the progress
						// updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their status follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until the seek bar has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; a real text arriving while stopped is
				// blanked if a real title is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
	 * Expands the refresh item's action view, or, with no menu yet, records the request in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending even without a menu, so a finished refresh is not replayed later.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Asks the manager for the saved playlist file with the given maximum age; the answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxItemAgeInMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543560.PlaylistManager.action.LOAD", null, this, Audio543560_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543560_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxItemAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Creates each dialog once, while onPrepareDialog fills it on every show. The track info view
	 * is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						TrackInfoTask task = trackInfoTask;
						if (task != null) {
							// Cancelling cancels the fetch and removes the dialog, so the next
							// info request builds a new one.
							task.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps statusText in step with the view so the title survives recreation and can be compared
	 * with the placeholder.
	 */
	private void setTrackTitle(String titleString) {
		statusText = titleString;
		if (titleView == null) titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(titleString);
		}
	}

	/**
	 * Looks the seek bar up again each time. When not playing this playlist it shows the idle
	 * state; otherwise it sets range, title, position and duration from the service and starts the
	 * updater while playing. The seek listener seeks only on user drags and only for this
	 * playlist.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			// The title is rewritten only when no view is cached, nothing is stored, or the
			// placeholder is showing.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			String positionString = "0:00";
			// A position of -1 from the service means none yet and shows 0:00; a duration of -1
			// likewise shows a 0:00 total.
			if (position != -1) {
				seekBar.setProgress(position);
				positionString = TimeFormatter.format(position);
			}
			else {
				seekBar.setProgress(0);
			}
			setCurrentTimeText(positionString);

			duration = audioService.getDuration();
			positionString = "0:00";
			if (duration != -1) {
				positionString = TimeFormatter.format(duration);
			}
			setTotalTimeText(positionString);

			if (audioService.isPlaying()) {
				// progressUpdater reposts itself every second while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingThisPlaylist()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Exactly one of play and pause is visible; pause only while playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingThisPlaylist()) {
			if (playButton == null) playButton = findViewById(R.id.play);
			if (playButton != null) playButton.setVisibility(View.GONE);
			if (pauseButton == null) pauseButton = findViewById(R.id.pause);
			if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
		}
		else {
			if (playButton == null) playButton = findViewById(R.id.play);
			if (playButton != null) playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null) pauseButton = findViewById(R.id.pause);
			if (pauseButton != null) pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	/**
	 * Acts only once the time view has been found; it then forces the view visible so a stopped
	 * blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the task references, then posts the dialog work to mainHandler, which was created on
	 * the main thread, so callers on any thread end up there. The posted work replaces the
	 * progress dialog with the info dialog and logs whether the URI passed isNewBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler == null) return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_PROGRESS);
				// Without metadata only the item title is shown; otherwise the song title follows
				// after a blank line and a listener block is built.
				if (metadata == null || metadata == TrackMetadata2.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else {
					String newLine = System.getProperty("line.separator");
					trackInfoTitle = item.title;
					String titleDetails = metadata.getSongTitle();
					if (titleDetails.length() > 0) {
						trackInfoTitle = trackInfoTitle + newLine + newLine + metadata.getSongTitle();
					}
					// A status of 0 shows as offline, anything else as online. The block's five
					// lines are status, current and unique listeners, peak, maximum and bitrate,
					// joined by the system line separator with none after the last.
					boolean isOnline = metadata.status != 0;
					String statusText = getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline);
					trackInfoShoutcast = statusText  + newLine;
					statusText = getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
					trackInfoShoutcast = trackInfoShoutcast + statusText + newLine;
					statusText = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
					trackInfoShoutcast = trackInfoShoutcast + statusText + newLine;
					statusText = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
					trackInfoShoutcast = trackInfoShoutcast + statusText + newLine;
					statusText = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					trackInfoShoutcast = trackInfoShoutcast + statusText;
				}
				// Artist, album and year are emptied so their sections hide; the description comes
				// from the item and scrolling starts at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				trackInfoShowing = true;
				showDialog(DIALOG_TRACK_INFO);
				if (isNewBadHtml(item.uri)) {
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				}
				else {
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}

	/**
	 * True for any non-null URI other than lastBadHtml; with lastBadHtml null every non-null URI
	 * counts.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index, in the activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager == null) return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) index = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the row saveListPosition stored, or to the top when none was.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Runs on the seek bar's handler: it updates bar and clock from the service and reposts itself
	 * one second later only while playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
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

	/**
	 * On connect the service reference is taken from the binder, the controls are redrawn and the
	 * playlists are reconciled: the service's non-empty list is adopted when isSamePlaylist
	 * matches, so both share one object, a different non-empty one is left alone, and an empty or
	 * absent one is replaced by the local list. Pending autoplay then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					boolean isSameItems = playlist.isSamePlaylist(audioPlaylist);
					if (isSameItems) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioPlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its reference.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Once connected, selects the shared cache file and merges this screen's own cache file into
	 * it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio543560_cache.dat");
		}

		// Clears the bound flag and cacheMonitor; cacheService keeps its reference.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};
}
