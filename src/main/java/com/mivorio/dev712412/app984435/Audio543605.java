/*
 * Screen that shows one audio playlist with transport controls. It binds to AudioService for
 * playback and AudioCacheService for downloads, and asks Audio543605_PlaylistManager to load,
 * expand and save the list. User actions become intents or calls to those services, and local
 * broadcasts from them come back through inner receivers that update the controls and the adapter.
 * Context menu entries carry the list position as item id and the action as group id. The
 * set-as-sound actions pass through a write-settings step and a storage permission step, with the
 * pending type and position held in fields between them, while track info lookups run as tasks
 * whose results are posted to a handler before any dialog changes.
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

public class Audio543605 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean sEnabled = true;
    /**
     * Static, so one gate is shared by every instance of this screen. shouldShowAds asks it with
     * the key "none".
     */
    private static AdGate adGate = new AdGate();
    /**
     * Index passed to LabelResolver.getLabel for the generic listening-to share text. It starts at
     * -1.
     */
    int labelIndex = -1;

	/**
	 * Request code for the write-settings screen. onActivityResult acts only on this code, and
	 * every code, this one included, is passed on to the superclass afterwards.
	 */
	private static final int REQUEST_CODE_CHANGE_SYSTEM_SETTINGS = 50;
	/**
	 * These request codes must stay equal to the matching menu group ids: RINGTONE 1, NOTIFICATION
	 * 2 and ALARM 3. The context menu passes its group id as the permission type, and that value
	 * is then used as the request code.
	 */
	private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_CODE_ALARM_PERMISSION = 3;
    /**
     * This pair remembers which sound action and list position wait on a permission step. -1 in
     * either field means nothing is pending, and every exit path resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 * Preparing DIALOG_GETTING_TRACK_INFO is what starts a lookup, so pendingItem must be set
	 * before showDialog is called with that id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Keys in the PREFS_NAME preferences. Each stores an enum constant's name, which
	 * storedShuffleMode and storedRepeatMode turn back into a constant with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Context menu groups
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	/**
	 * Groups 11 to 19 select download, cache and playback actions in onContextItemSelected.
	 * onCreateItemContextMenu itself adds only groups 1, 2, 3, 4 and 6.
	 */
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int ACTION_DOWNLOAD_MENU_GROUP = 11;
	private static final int ENQUEUE_DOWNLOAD_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_NOW_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int HARD_RESET_POSITION_MENU_GROUP = 18;
	private static final int DELETE_FROM_CACHE_MENU_GROUP = 19;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it
	 * with the no-track string decides whether a stop blanks the title, and it is saved as
	 * StatusText across recreation.
	 */
	private String statusText;
	/**
	 * Reused by showToast, so a new message replaces the one on screen.
	 */
	private Toast toast = null;

	/**
	 * Tint for play, pause, prev, next and the title and time texts. This start value holds only
	 * until applyTheme runs from onCreate or applyColors.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Muted tint for the shuffle and repeat icons in their off state. applyTheme first copies the
	 * primary color here, then derives a muted shade from the toolbar theme when that attribute
	 * resolves.
	 */
	private int secondaryColor = 0xdfffffff;
    /**
     * Background for the music_controls bar. Only applyColors sets it, and only when it receives a
     * value other than -1.
     */
    private int backgroundColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
    private ImageButton pauseButton;
	private SeekBar seekBar;

	private boolean retaining;
    /**
     * serviceBound turns true in onServiceConnected and false in onStop or onServiceDisconnected.
     * bindRequested is set as soon as bindService is called and covers the gap until the
     * connection arrives. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
	/**
	 * When true, setupAdapter or onServiceConnected plays track 0 once both a service and a
	 * playlist exist.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, where -1 means none. Whichever of
	 * onServiceConnected and setupAdapter first finds both service and playlist consumes it and
	 * sets it back to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
    /**
     * Bound player service. It stays null until onServiceConnected and is set to null again in
     * onDestroy, so callers check it before use.
     */
    private AudioService service;
    /**
     * List the adapter shows. It is replaced by the manager's loaded or expanded copy, and by the
     * service's own instance when onServiceConnected finds one with the same name.
     */
    private Playlist playlist;
	/**
	 * Refresh entry of the options menu. It is null while the menu is not built or has no refresh
	 * action.
	 */
	private MenuItem refreshItem;
	private boolean showProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set only when the
	 * playlist is expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable says the track types and files arrays need expansion.
     * Expandable lists are loaded, expanded and saved through Audio543605_PlaylistManager. Other
     * lists are built directly in onCreate and are not saved on stop.
     */
    private boolean playlistExpandable;
	/**
	 * Each flag gates one entry. The first four gate the context menu entries and their actions,
	 * and showShareMenu gates the share item of the options menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	/**
	 * True while the info dialog holds fresh data. showTrackInfo sets it, the dialog's OK button
	 * and its cancel clear it, and onPrepareDialog fills nothing while it is false. It is saved as
	 * ShowingTrackInfo, and on restore it makes onCreate request the playlist with no age
	 * allowance.
	 */
	boolean trackInfoReady;
    /**
     * Vertical scroll offset of the info dialog. showTrackInfo resets it to 0, onSaveInstanceState
     * reads it from the live scroll view, and onPrepareDialog applies it with a posted scrollTo.
     */
    int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog. showTrackInfo and the metadata callback fill them, and
	 * onPrepareDialog hides the rows of any that are null or empty. onSaveInstanceState stores
	 * them under keys of the same names, except trackInfoComment, which is stored as
	 * TrackInfoShoutcast.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoComment;
	String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is set before the progress dialog opens and
     * cleared when the result is shown, on cancel, on a failed asset open and in onDestroy. A
     * non-null value is saved so the lookup can start again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
	/**
	 * URL of a stream whose info page failed, which isNewHtml skips. volatile makes a write from a
	 * background callback visible to reads on the UI thread.
	 */
	volatile String lastBadHtml;
    /**
     * Created and registered with broadcastManager in onStart. It is unregistered and set to null
     * in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

	/**
	 * The list view and its layout manager. saveListPosition and restoreListPosition also read and
	 * scroll layoutManager.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Second step of the set-as-sound chain. Asks for storage write access, then calls setAsSound
	 * with the stored type and index. The type must be one of the three REQUEST_CODE_* values, or
	 * nothing is applied once access is granted.
	 */
	private void requestStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        // There are three outcomes. If access is already held, the sound is applied at once and
        // the pending pair is cleared here. Otherwise either a rationale dialog asks first or the
        // system prompt opens directly, and both of those leave the pair for
        // onRequestPermissionsResult, which needs the stored index.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation; the permission is requested again once the user agrees.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The stored type doubles as the request code, so
									// onRequestPermissionsResult can tell which sound type to
									// apply.
									case DialogInterface.BUTTON_POSITIVE:
										//Yes button clicked
										ActivityCompat.requestPermissions(Audio543605.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										//No button clicked
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;

                                    // Any other button, like a cancel, drops the pending request
                                    // so a later result cannot act on a stale position.
                                    default:
	                                    pendingPermissionType = -1;
	                                    pendingPermissionIndex = -1;
	                                    break;
                                }
                            }
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}

        } else {
            // Permission has already been granted
            switch (type) {
	            // Access is already held, so no result callback will arrive. Apply the sound now
	            // and clear the pending pair here.
	            case REQUEST_CODE_RINGTONE_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

	            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

	            case REQUEST_CODE_ALARM_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

	/**
	 * First step of the set-as-sound chain on devices that gate system settings. It sends the user
	 * to the system screen and then continues in onActivityResult. The type and index are stored
	 * before the dialog shows because the answer comes back later.
	 */
	private void requestWritePermission(int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
		// OK opens the system screen and leaves the pending pair for onActivityResult. The Cancel
		// button, any other button and a dismissal all clear it.
		showConfirmDialog(
        	getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								//Yes button clicked
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package in this URI must match the application id, or the
								// settings screen opens for the wrong app or fails.
								intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
								// The result arrives in onActivityResult under
								// REQUEST_CODE_CHANGE_SYSTEM_SETTINGS.
								startActivityForResult(intent, REQUEST_CODE_CHANGE_SYSTEM_SETTINGS);
								break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            default:
		                        pendingPermissionType = -1;
		                        pendingPermissionIndex = -1;
		                        break;
                        }
                    }
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
    }

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Used as the analytics section in every Play and Refresh event from this screen.
	 */
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio543605_activity_title);
	}

	/**
	 * A background of -1 keeps the current control bar color. The text color always reaches
	 * applyTheme, where -1 again means take it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int background, int textColor) {
		if (background != -1) {
			backgroundColor = background;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(backgroundColor);
		}
		applyTheme(textColor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Back from the system settings screen. The resultCode is not used; canWriteSettings
			// is checked again instead.
			case REQUEST_CODE_CHANGE_SYSTEM_SETTINGS:
				// Returned from the system write-settings screen
				if (canWriteSettings()) {
					// If access was granted, continue to the storage step with the remembered type
					// and position. If it was refused, forget them.
					if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
						requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
				} else {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				break;
        }
        // The superclass sees every result, including this screen's own request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Dispatches on the view id. Play, pause and stop need a bound service and otherwise do
	 * nothing. Prev and next fall back to moving the local selection when the service is not on
	 * this playlist.
	 */
	@Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (service != null) {
	                // The service receives this playlist before the play intent. The index sent is
	                // the playlist's current row, or 0 without a playlist, so play resumes the
	                // selected track rather than the first.
	                service.setPlaylist(this.playlist);
	                service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
	                intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String section = getActivityType();
					Analytics.trackEvent(section, "Play", "Audio543605");
                }

            } else if (viewId == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // When the service plays this list, it steps tracks itself. Otherwise only the
                // local current index moves and the rows redraw, and no playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes. setShuffleMode stores the choice and
				// shows the matching toast.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example,
				// two taps from OFF leave ALL_TRACKS stored, and the repeating-all toast is the
				// last one shown.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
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

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	/**
	 * Loads a banner into contentAdLayout in addition to whatever the superclass loads. onCreate
	 * also loads one into the same layout.
	 */
	@Override
	public final void loadAds() {
        super.loadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the list position as its item id and the action as its group id.
        // onContextItemSelected reads them back in that way.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is added first and, like every entry here, uses the position as item
				// id.
				menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	        // The ringtone entry is offered only when the device reports phone hardware.
	        if (this.showRingtoneOption && hasPhoneService())
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            if (this.showNotificationOption)
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.showAlarmOption)
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
	        if (this.showShareOption)
		        menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the position of the selected list item
		int position = item.getItemId();
		// Menu items not built by onCreateItemContextMenu carry id -1 and go to the superclass.
		if (position == -1)
			return super.onContextItemSelected(item);
		// The group id picks the action. Most branches fall through to the final return true.
		// Track info returns true directly, and unknown groups return the superclass result.
		switch (item.getGroupId()) {
			case CANCEL_DOWNLOAD_MENU_GROUP:
				// Cancel needs the bound cache service. Unlike enqueue, delete and download, it
				// has no startService fallback, so nothing happens while the cache service is
				// unbound.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.uri);
				}
				break;

			case ENQUEUE_DOWNLOAD_MENU_GROUP:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					// Live streams and items that are not downloadable are skipped without a
					// toast.
					if (selectedItem != null && selectedItem.isDownloadable()) {
						if (!selectedItem.type.isLiveStream()) {
							if (cacheService != null)
								cacheService.enqueueDownload(selectedItem.uri);
							else {
								// When the cache service is not bound, the same request goes
								// through startService. AUTOPLAY false keeps this a plain
								// download.
								Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case ACTION_DOWNLOAD_MENU_GROUP:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable()) {
						if (!selectedItem.type.isLiveStream()) {
							// A fresh request code per PendingIntent keeps this one from matching,
							// and so replacing, an earlier one built for another track.
							int requestCode = IdGenerator.next();
							// Playlist and title are read once here, so the PendingIntent
							// describes the list as it is at the time of the tap.
							Playlist currentPlaylist = playlist;
							String itemTitle = selectedItem.title;

							Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null,
									this, AudioService.class);
							// TRACK_INDEX is the tapped row, so the service can start that row
							// when it fires the PendingIntent.
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

							// PLAYLIST_ID is added only when a playlist exists, next to the
							// manager prefix used to find its stored copy.
							if (currentPlaylist != null)
								playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
									Audio543605_PlaylistManager.getPrefsName());
							// A null or empty title is left out of the intent.
							if (itemTitle != null && ! itemTitle.isEmpty())
								playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", itemTitle);
							// The playback intent carries a way to reload the saved JSON playlist.
							// The service can then rebuild the queue even if this activity is gone
							// when the download finishes.
							Intent loadPlaylistIntent = Audio543605_PlaylistManager.createLoadIntent(
									this, "Audio543605_playlist.json");

							// This uses a second IdGenerator value, so the load and play
							// PendingIntents never share a request code.
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

							PendingIntent actionIntent = PendingIntent.getService(this,
									requestCode,
									playIntent, 0);

							// getService can return null. In that case no download starts and the
							// user sees an error toast.
							if (actionIntent != null) {
								// When the cache service is bound, download is called with the
								// PendingIntent directly. Otherwise the same request goes through
								// startService with AUTOPLAY true and the PendingIntent in
								// AUTOPLAY_INTENT. In both cases one Play event is logged.
								if (cacheService != null)
									cacheService.download(selectedItem.uri, false, true, actionIntent);
								else {
									Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", actionIntent);
									startService(intent);
								}
                                String section = getActivityType();
                                Analytics.trackEvent(section, "Play", "Audio543605");
                            } else {
                                Toast.makeText(this,
			                                R.string.error_unable_to_start_audio_service,
			                                Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

			// Delete applies to any item, live or not. It goes directly to the cache service when
			// bound and through startService otherwise.
			case DELETE_FROM_CACHE_MENU_GROUP:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (cacheService != null)
							cacheService.deleteItem(selectedItem.uri);
						else {
							Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case HARD_RESET_POSITION_MENU_GROUP:
				if (service != null && playlist != null) {
					boolean refresh = false;
					// If the service is playing this playlist and the track can play, rewind it as
					// well as clearing the cached size. Otherwise only the cached size is reset,
					// and only when the cache service is bound.
					if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// For the current track of the service's queue, startIndex 0 with autoplay
						// off and seekTo(0) move playback back to the start.
						service.startIndex = 0;
						service.setAutoPlay(false);
						service.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getItemUri(position), 0);
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(position), 0);
						refresh = true;
					}
					// The list is redrawn only when a reset actually happened.
					if (refresh) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case PAUSE_MENU_GROUP:
				if (service != null && playlist != null) {
					// Pause and stop act only on the service's current queue. A long-press on
					// another playlist's track does nothing.
					if (playlist.isSamePlaylist(service.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							service.startIndex = 0;
							service.setAutoPlay(false);
							Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
							startService(intent);
						}
					}
				}
				break;

			case STOP_MENU_GROUP:
				if (service != null && playlist != null) {
					if (playlist.isSamePlaylist(service.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							service.startIndex = 0;
							service.setAutoPlay(false);
							Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
							startService(intent);
						}
					}
				}
				break;

			// Both play groups behave alike. playTrack selects and plays the row, then a Play
			// event is logged.
			case PLAY_MENU_GROUP:
			case PLAY_NOW_MENU_GROUP:
				playTrack(position);

				String section = getActivityType();
				Analytics.trackEvent(section, "Play", "Audio543605");
                break;

            case NOTIFICATION_MENU_GROUP:
                if (this.showNotificationOption) {
                    // Without write-settings access, the user goes to the system screen first. The
                    // storage permission step follows in onActivityResult.
                    if (canWriteSettings())
                        requestStoragePermission(NOTIFICATION_MENU_GROUP, position);
                    else
                        requestWritePermission(NOTIFICATION_MENU_GROUP, position);
                }
                break;

            case ALARM_MENU_GROUP:
                if (this.showAlarmOption) {
                    if (canWriteSettings())
                        requestStoragePermission(ALARM_MENU_GROUP, position);
                    else
                        requestWritePermission(ALARM_MENU_GROUP, position);
                }
                break;

            case RINGTONE_MENU_GROUP:
                if (this.showRingtoneOption) {
                    if (canWriteSettings())
                        requestStoragePermission(RINGTONE_MENU_GROUP, position);
                    else
                        requestWritePermission(RINGTONE_MENU_GROUP, position);
                }
                break;

			// This only records the item and opens the progress dialog. onPrepareDialog for that
			// dialog starts the real lookup, so the same path also serves a dialog shown again
			// after recreation.
			case TRACK_INFO_MENU_GROUP:
				if (this.playlist != null) {
					AudioItem itemInfo = this.playlist.getItem(position);
					if (itemInfo != null) {
						pendingItem = itemInfo;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			// Sends plain text with ACTION_SEND. With the option off, nothing happens. A missing
			// playlist or item shows a toast, and no intent starts.
			case SHARE_MENU_GROUP:
				Intent intent = null;
				if (this.showShareOption) {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {

							String text = describeTrack(selectedItem);
							// If describeTrack gives an empty text, the share falls back to a
							// generic listening-to line built from labelIndex.
							if (text.length() == 0)
								text = getString(R.string.listening_to, LabelResolver.getLabel(this, labelIndex));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					// Only a built intent starts an activity. The error branches above leave
					// intent null.
					if (intent != null)
						startActivity(intent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
        return true;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater optionsMenuInflater = getMenuInflater();
		optionsMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the item is pinned to the action bar. Otherwise it is removed
        // from the inflated menu.
        if (this.showShareMenu) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
        } else {
	        menu.removeItem(R.id.share);
        }

		// refreshItem is kept only when a refresh action exists. startRefreshProgress relies on a
		// null item meaning the menu has not been built yet.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			// Applies a spinner request made before the menu existed; startRefreshProgress sets
			// showProgress in that case.
			if (showProgress)
				startRefreshProgress();

		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass createOptionsMenu, given the same inflater, supplies the return value.
		return super.createOptionsMenu(optionsMenuInflater, menu);
	}

	/**
	 * audio_main must contain the recycler, because onCreate calls it without a null check. The
	 * music_controls stub is optional.
	 */
	@Override
	protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
	}

	/**
	 * A true result keeps the superclass from handling the item. The shuffle entries leave it
	 * false, so they also reach super.onOptionsItemSelected. The repeat entries also stay false
	 * when no playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
                break;

            // Stop needs a bound service, but the item is reported as handled either way.
            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Share prefers what the service is playing. Failing that, it describes the playlist's
            // current item, and failing both it uses the generic listening-to text.
            case R.id.share: {
	            String description = "";
	            // Example: a prepared service with now-playing text Song and a current remote item
	            // at URL u gives listening_to(Song), then a space, then u.
	            if (service != null && service.isPrepared()) {
	                String trackDescription = service.getNowPlayingText();
                    // The service's placeholder text for no track is not worth sharing, so it is
                    // left out.
                    if (trackDescription != null && trackDescription.length() > 0 &&
		                    !trackDescription.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, trackDescription);
	                AudioItem item2 = service.getCurrentItem();
	                // The URL is appended only for items marked sharable, separated from any text
	                // by one space.
	                if (item2 != null && item2.isRemote()) {
		                if (description.length() > 0)
			                description += " ";
		                description += item2.uri;
	                }

                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    description = describeTrack(this.playlist.getCurrentItem());

				// The generic text fills in only when both sources gave nothing.
				if (description.length() == 0)
					description = getString(R.string.listening_to, LabelResolver.getLabel(this, labelIndex));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                result = true;
                break;
            }

	        // Refresh saves the scroll position first, then rebuilds the list through the manager.
	        // It logs two Refresh events, one with the screen label and one without.
	        case R.id.refresh: {
		        // Refresh list
		        saveListPosition();
		        expandPlaylist();

		        String section = getActivityType();
		        Analytics.trackEvent(section, "Refresh", "Audio543605");
		        Analytics.trackEvent(section, "Refresh", null);
		        result = true;
		        break;
	        }
        }
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks are set again each time the menu opens, so a mode changed with the control
		// buttons also shows here.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Exactly one shuffle and one repeat submenu entry is checked, mirroring the
				// stored modes each time the menu opens.
				MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Starts at the off entry, which covers OFF and any mode not matched below.
				int checkedId = R.id.repeat_mode_off;
				switch (currentRepeatMode()) {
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Obtained here because onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio543605_activity_title);

        // Set up the bottom music controls from the 'music_controls' stub
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // Replace the stub with the full music_controls layout
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        // If inflation yields nothing, the control bar is hidden instead of leaving an empty
	        // stub.
	        if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only if not already held, then routed to onClick. A layout without
        // a button simply has no handler for it.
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

	    ImageButton prev = findViewById(R.id.prev);
	    if (prev != null)
            prev.setOnClickListener(this);
	    ImageButton next = findViewById(R.id.next);
	    if (next != null)
            next.setOnClickListener(this);

		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
            shuffle.setOnClickListener(this);

		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

        // Create the playlist recycler view and its layout manager
        recycler = findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so layout can skip measuring it again.
		recycler.setHasFixedSize(true);
		// Vertical layout manager, kept in a field so the first visible row can be saved and
		// restored.
		layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // If the app was recreated because the instance data was lost, restore essential properties
		boolean getPlaylist = false;
		// Restores the track info dialog, the status text and the refresh flags after the activity
		// was recreated.
		if (savedInstanceState != null) {
			trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null pending item means a track info lookup was cut off. Its playlist must
			// then be reloaded at once instead of taken from an aged copy.
			getPlaylist = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			// Restored from the TrackInfoShoutcast key, which is the name onSaveInstanceState
			// writes it under.
			trackInfoComment = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also writes statusText again, so the title view and the field agree
			// after recreation.
			if (statusText != null)
				setTrackTitle(statusText);
			// Spinner and refresh-action flags come back before the menu is built, so
			// onCreateOptionsMenu can apply them.
			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// Get the intent that started this activity
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so a recreation does not play the same track a
		// second time.
		if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
		// playFirstOnConnect starts false on every create. Only autoPlayTrack from the launch
		// intent can trigger playback on connect.
		playFirstOnConnect = false;

		// While the manager is already loading or expanding, no second request is sent. Its
		// broadcast will deliver the playlist.
		if (! Audio543605_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is requested from the manager. setupAdapter then runs from the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast instead of here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543605_track_types,
                    R.array.Audio543605_track_files);
            if (playlistExpandable) {
               needRefreshAction = true;
               // maxAge is 0 when dialog state is being restored. Otherwise a stored copy up to
               // one day old is accepted: 24 × 60 × 60 × 1000 = 86400000 ms.
               requestPlaylistLoad(trackInfoReady || getPlaylist ? 0L : 86400000L);
            } else {
                // A fixed list is built here from the four string arrays and shown at once, with
                // no manager round trip.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                // This name must match the one used in expandPlaylist, because playlists are
                // matched by name.
                expander.key = "Audio543605/playlist_116";

                expander = expander.addTracks(this,
                        R.array.Audio543605_track_files,
                        R.array.Audio543605_track_titles,
                        R.array.Audio543605_track_descriptions,
                        R.array.Audio543605_track_types);

                // Modes come from the stored preferences, so a new list keeps the user's last
                // choice.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();

                // setupAdapter follows at once, because this list needs no broadcast to arrive.
                Playlist newPlaylist = expander.build();
                this.playlist = newPlaylist;

                setupAdapter();
            }
        } else {
            // On a fresh start the flags are computed again. After recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                // needRefreshAction and playlistExpandable receive the same value in one
                // assignment.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio543605_track_types,
                        R.array.Audio543605_track_files);
            }
            // Only a running expansion shows the spinner. A plain load does not.
            if (Audio543605_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

		// Hardware volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			// Stored so rotation can be compared later. -1 means it is unknown.
			displayRotation = display.getRotation();
		}
        // -1 derives the control colors from the toolbar theme instead of a passed text color.
        applyTheme(-1);
    } // onCreate

	/**
	 * Called once per id until removeDialog discards that dialog. Removing the progress dialog
	 * therefore makes the next showDialog build and prepare a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate spinner. Back cancels it, and the cancel listener then ends the
                // lookup.
                ProgressDialog progress = new ProgressDialog(this);
	            dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also abandons the lookup. Its callback
                        // would otherwise open the info dialog later.
                        if (infoTask != null) {
                            // cancel(true) lets a running task be interrupted. removeDialog makes
                            // the next request build a fresh progress dialog, whose prepare step
                            // starts a new lookup.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
	                        Audio543605.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can read the same instance.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear trackInfoReady, so a later save no longer asks for the
                // dialog to be shown.
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
				                trackInfoReady = false;
			                }
		                })
		                .setOnCancelListener(new DialogInterface.OnCancelListener() {
			                @Override
			                public void onCancel(DialogInterface dialog) {
				                trackInfoReady = false;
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
	 * Runs on every showDialog, including the automatic re-show after recreation. For the info
	 * dialog it copies the fields into the view. For the progress dialog it starts the lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // trackInfoReady is false after the dialog was dismissed, so a later prepare
                // does not refill stale fields.
                if (!trackInfoReady)
                    break;

	            // Without an inflated view there is nothing to fill, so the dialog keeps whatever
	            // it showed.
	            if (trackInfoView == null)
		            break;

	            TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                	// A null or empty title shows the track-has-no-title text instead of a blank
                	// line.
                	title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
			            : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, shoutcast and description each have a heading, a separator
                // line and a text view. All three show together when the field has text and are
                // all gone otherwise, so no empty heading remains.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSep = trackInfoView.findViewById(R.id.artist_line);
	            TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistSep != null)
                        artistSep.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistSep != null)
                        artistSep.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSep = trackInfoView.findViewById(R.id.album_line);
	            TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumSep != null)
                        albumSep.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumSep != null)
                        albumSep.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }


                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSep = trackInfoView.findViewById(R.id.year_line);
	            TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearSep != null)
                        yearSep.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearSep != null)
                        yearSep.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }


                // These rows show trackInfoComment, the block of online status, listener counts
                // and bitrate built by showTrackInfo.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoComment != null && trackInfoComment.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastSep != null)
                        shoutcastSep.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoComment);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastSep != null)
                        shoutcastSep.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSep = trackInfoView.findViewById(R.id.description_line);
	            TextView description2 = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionSep != null)
                        descriptionSep.setVisibility(View.VISIBLE);
                    if (description2 != null) {
                        description2.setText(trackInfoDescription);
                        description2.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the description is laid out. Before
                        // that the scroll view has no height to scroll within.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
	                        scroll.post(new Runnable() {
		                        @Override
		                        public void run() {
			                        scroll.scrollTo(0, trackInfoScrollY);
		                        }
	                        });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionSep != null)
                        descriptionSep.setVisibility(View.GONE);
                    if (description2 != null)
                        description2.setVisibility(View.GONE);
                }
                break;
            } // case DIALOG_TRACK_INFO:


            case DIALOG_GETTING_TRACK_INFO: {
                // The lookup starts each time the progress dialog is prepared, using the pending
                // item. A null item closes the dialog.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams query their info page with StreamInfoTask2 and report to
                    // ItemLoadListener. Other items read media metadata, either from an asset file
                    // descriptor or from the URL, and report to the metadata callback.
                    if (item.type.isLiveStream()) {
		                // A live stream is queried only if its URL differs from lastBadHtml.
		                // Otherwise empty metadata is shown at once.
		                if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
			                // pendingItem is set again before the task starts, so a save during
			                // the lookup still records it.
			                StreamInfoTask2 task2 = new StreamInfoTask2(new ItemLoadListener(this, item));
			                infoTask = task2;
			                task2.execute(item.uri);
		                } else
			                showTrackInfo(item, TrackMetadata2.empty());
					} else {
                        this.pendingItem = item;
						// One callback serves both the asset lookup and the URL lookup.
						MetadataCallback callback2 = new Audio543605TrackInfoMetadataCallback(this, item);
						// Assets are opened through the AssetManager, so paths are relative to the
						// assets root, with the playlist folder as prefix.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback2);
							infoTask = task;
							String path = item.uri;
							// Example: folder music and item URL a.mp3 give the asset path
							// music/a.mp3.
							String folder = playlist != null ? playlist.folder : null;
							// An empty or null folder leaves the path as the bare item URL.
							if (folder != null && ! "".equals(folder))
								path = folder + "/" + path;
							try {
								// openFd throws IOException when the asset is missing or stored
								// compressed. That path clears the lookup and posts the
								// title-and-description fallback.
								task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
								e.printStackTrace();
                                infoTask = null;
                                this.pendingItem = null;
								// The fallback display is posted rather than called directly, so
								// the dialog is not swapped while it is still being prepared.
								if (handler != null)
									handler.post(new Audio543605TrackInfoErrorRunnable(this, item));
                            }
						} else {
							// Items that are not assets are read from their URL by StreamInfoTask.
							StreamInfoTask task = new StreamInfoTask(callback2);
							infoTask = task;
	                        task.execute(item.uri);
						}
					}
                } else {
					// Removal and toast are posted because the dialog being prepared cannot be
					// removed from inside its own prepare call.
					if (handler != null)
						handler.post(new Audio543605TrackInfoFailedRunnable(this));

                    // Logged as an error case, with the null item named in the label.
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. A null URL is never looked up.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

	@Override
	public void onDestroy() {
        // The lookup is cancelled so its callback cannot post dialogs to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The blink timer stops so it no longer toggles the time view. service is dropped here,
        // while the binding itself was already released in onStop.
        blinkTimer.stop();
        service = null;
		super.onDestroy();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
            return;

		playTrack(position);

		String section = getActivityType();
        Analytics.trackEvent(section, "Play", "Audio543605");
    }

	@Override
	public void onPause() {
        super.onPause();
		// The scroll position is saved on every pause so setupAdapter can restore it.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // Only expandable playlists are refreshed on restart. A stored EXPANDED status expands
        // again, a SAVED one reloads if under one day old.
        if (playlistExpandable) {
            AdManager.reset();

	        PlaylistStatus storedStatus = Audio543605_PlaylistManager.getStatus(this);
	        if (storedStatus == PlaylistStatus.EXPANDED)
		        expandPlaylist();
	        else if (storedStatus == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
        }
	}

	@Override
    protected void onRestoreInstanceState(Bundle save) {
        super.onRestoreInstanceState(save);
    }

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change retains state. onPause sets it back to false.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the sound types stored by requestStoragePermission. An empty
        // grantResults, which the platform sends when the request is interrupted, counts as
        // refused.
        switch (requestCode)
        {
	        case REQUEST_CODE_RINGTONE_PERMISSION: {
                // The index comes from the pending pair, because the permission result carries no
                // list position.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
	        }

	        case REQUEST_CODE_NOTIFICATION_PERMISSION:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			        setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
		        break;

	        case REQUEST_CODE_ALARM_PERMISSION:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			        setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
		        break;

	        default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones handled by the superclass, so a pending
        // position never outlives one result.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

	@Override
    public void onSaveInstanceState(Bundle save) {
        // Writes every key that onCreate reads back, so the key names on both sides must stay
        // identical.
        super.onSaveInstanceState(save);

		// The pending item is saved so the lookup can restart after recreation, see onCreate.
		if (pendingItem != null)
            save.putParcelable("GettingTrackInfo", pendingItem);

        // lastBadHtml is kept so that a known bad stream URL is still skipped after recreation.
        save.putString("LastBad7Html", lastBadHtml);
        save.putBoolean("ShowingTrackInfo", trackInfoReady);
        // Scroll offset is read from the live dialog only while it is showing. Otherwise the last
        // stored value is saved.
        if (trackInfoReady && trackInfoView != null) {
	        View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                // The key is written only here, so onCreate falls back to its default of 0
                // otherwise.
                save.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        save.putString("TrackInfoTitle", trackInfoTitle);
        save.putString("TrackInfoAlbum", trackInfoAlbum);
        save.putString("TrackInfoArtist", trackInfoArtist);
        save.putString("TrackInfoYear", trackInfoYear);
        save.putString("TrackInfoShoutcast", trackInfoComment);
        save.putString("TrackInfoDescription", trackInfoDescription);
        save.putBoolean("StartProgressWhenActionReady", showProgress);
        save.putBoolean("NeedRefreshAction", needRefreshAction);
        save.putBoolean("PlaylistIsExpandable", playlistExpandable);
        save.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

        // Binds both services and registers three local receivers. onStop undoes each step, so
        // each registration here has its matching release there.
        this.playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bindService between the request and onServiceConnected.
		if (!serviceBound && !bindRequested) {
            bindRequested = true;

	        // Start and bind
            Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	    }
		// Bound so that downloads go to the shared cache, where the player finds offline copies.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Register for broadcasts from the AudioService
        if (audioReceiver == null) {
            // The audio receiver gets state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, actionFilter);
        }

		if (ringtoneReceiver == null) {
			// The ringtone receiver is registered for both the set and the error result of
			// SetRingtoneService.
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
		// Runs with whatever service reference is held. onServiceConnected runs it again once the
		// binding is live.
		updateControls();
	}

	@Override
	public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write it anyway.
        if (playlistExpandable) {
            if (! Audio543605_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

	    // cancel(true) means the pass's onPostExecute does not run, so no redraw follows.
	    if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
	    }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            // unbindService is called only while bound, matching the bindService in onStart.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister...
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

        // These views are looked up again after restart. The layout can be replaced while stopped.
        this.titleView = null;
        this.seekBar = null;

		// This also clears showProgress, so a spinner request waiting for the menu is dropped.
		stopRefreshProgress();
	}

	//
	// Internal methods/classes
	//
	private boolean canWriteSettings() {
		boolean canWrite = false;
		// Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
        } else {
			canWrite = true;
        }
        return canWrite;
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
		// hides the ringtone option.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts. A read-only or missing volume fails the check, and setAsSound
		// then shows its no-storage toast.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void applyTheme(int textColor) {
        // -1 means no explicit color: the contrast color of the toolbar theme is used if one
        // resolves, otherwise the previous primary stays.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        } else
            this.primaryColor = textColor;
        // Secondary defaults to primary and is muted only when a toolbar theme exists. Shuffle and
        // repeat use it for their inactive look.
        this.secondaryColor = this.primaryColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);

        // Transport buttons and texts take the primary color, and shuffle and repeat take the
        // secondary one. updateShuffleIndicator and updateRepeatIndicator later retint those two
        // per mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	    imageView = findViewById(R.id.pause);
	    if (imageView != null) {
		    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	    }

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.primaryColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.primaryColor);

		imageView = findViewById(R.id.prev);
	    if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	    imageView = findViewById(R.id.next);
	    if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

	    imageView = findViewById(R.id.indicator_shuffle);
	    if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.primaryColor);
	}

    /**
     * Collapses the refresh action view if the menu exists, and always drops any remembered
     * spinner request.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null)
            MenuItemCompat.collapseActionView(this.refreshItem);
        showProgress = false;
    }

	/**
	 * If the menu is not built yet, the request is remembered in showProgress and
	 * onCreateOptionsMenu applies it.
	 */
	private void startRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

	/**
	 * Registered for the ringtone-set and ringtone-error broadcasts. Its onReceive takes no
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no handling here
		}
	}

    int displayRotation = -1;

	/**
	 * Registered in onStart and released in onStop, like the other receivers.
	 */
	PlaylistManagerReceiver playlistReceiver;
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both swap in the manager's current playlist with the current
			// modes, sync the service and rebuild the adapter. Only LOADED also saves, refreshes
			// the controls and may start the blink. Only EXPANDED stops the spinner.
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced, so the service is
				// handed the new list only if it was on this one or had none.
				boolean matchingPlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
				// The current modes are captured before the swap so the loaded list inherits them
				// instead of its saved values.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager hands the list over through its static getter. A null result leaves
				// the old list in place.
				Playlist newPlaylist = Audio543605_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio543605.this.playlist = newPlaylist;
					Audio543605.this.playlist.repeatMode = repeatMode;
					Audio543605.this.playlist.shuffleMode = shuffleMode;
					// Sync service with playlist sharing same name
					Audio543605.this.syncService(Audio543605.this.playlist);
					// setupAdapter swaps the adapter's list, restores the scroll position and runs
					// any pending autoplay.
					setupAdapter();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// A freshly loaded list is saved again straight away, so the stored copy
					// matches the one just shown.
					savePlaylist();
					if (matchingPlaylist) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
                    }
					updateControls();
	                // If the service sits paused on this list, the time display blinks to show the
	                // paused state.
	                if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
		                if (blinkTimer != null)
			                blinkTimer.start();
	                }
				}

			} else if ("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored copy exists, so the list is built again from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, but with no save and no controls refresh.
                // expandPlaylist already asks the manager to save after expanding.
                boolean matchingPlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio543605_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
                    Audio543605.this.playlist = newPlaylist;
					Audio543605.this.playlist.repeatMode = repeatMode;
					Audio543605.this.playlist.shuffleMode = shuffleMode;
					// Sync service with playlist sharing same name
					Audio543605.this.syncService(Audio543605.this.playlist);
					setupAdapter();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					if (matchingPlaylist) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
                    }
                }

				// The spinner stops after every EXPANDED broadcast, even when no list was
				// returned.
				stopRefreshProgress();

            } else if ("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name outside PlaylistStatus. Only an expansion
					// error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Running cache sync pass. onStop cancels it and clears the field.
     */
    CacheSyncTask syncTask;
    /**
     * Background pass that matches cache records to the playlist. A flagged item loses its flag
     * when keeping is off or its file is gone. A DOWNLOADED item gains the flag if its file
     * exists, or resets to NONE. PLAYING or STREAMING marks move to the track actually playing.
     * Returns true if any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * owner must be set before execute, because doInBackground uses it without a null check.
         */
        Audio543605 owner;

        @Override
        protected final Boolean doInBackground(Object... object) {
            boolean result = false;
		    if (owner.playlist != null && owner.cacheService != null) {
                // Both settings are read once per pass, so a change while the pass runs applies
                // only to the next pass.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			    if (owner.service != null) {
				    // Compared by isSamePlaylist, so the service's own instance of this list
				    // counts as this playlist.
				    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.service.getPlaylist());
				    // When the service is on another playlist, an empty item is compared, so no
				    // track here counts as playing.
				    AudioItem playingItem = playingThisPlaylist ? owner.service.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked before each item, so onStop can end the pass between
					// records.
					for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playingTrack = item.isSameAs(playingItem);
                            if (owner.cacheService.hasItem(url)) {
	                            CacheItem cacheItem = owner.cacheService.getItem(url);
	                            // A flagged record is only checked again. Its file being present
	                            // with keeping on changes nothing.
	                            if (cacheItem.cached) {
                                    boolean verified = keepCached && owner.isCachedFilePresent(cacheItem.fileName);
									if (!verified) {
                                        owner.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = keepCached && owner.isCachedFilePresent(cacheItem.fileName);
									if (verified)
                                        owner.cacheService.setItemFlag(url, true);
									else
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    result = true;
                                }
	                            CacheItem.CacheState state = cacheItem.state;
	                            // Queued items are enqueued only with auto-download on, and never
	                            // for live or non-downloadable sources.
	                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.enqueueDownload(item.uri);
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing becomes STOPPED.
                                    if (!playingThisPlaylist || !playingTrack) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && playingTrack) {
                                // isPlaying is tested before isPaused. A service in neither state
                                // leaves the record as the earlier steps set it.
                                if (owner.service.isPlaying()) {
                                    if (owner.service.isStreaming())
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    result = true;
								} else if (owner.service.isPaused()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
					// With no service bound, only flags and downloaded state are checked. Play
					// states are left alone because nothing can confirm them.
					for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
	                            CacheItem cacheItem = owner.cacheService.getItem(url);
	                            if (cacheItem.cached) {
                                    boolean verified = keepCached && owner.isCachedFilePresent(cacheItem.fileName);
									if (!verified) {
                                        owner.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = keepCached && owner.isCachedFilePresent(cacheItem.fileName);
									if (verified)
                                        owner.cacheService.setItemFlag(url, true);
									else
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
		    return result;
	    }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled pass leaves the list as is, even if it changed records.
            if (!isCancelled()) {
                // Rows are redrawn only when at least one record changed during the pass.
                if (result && owner.recycler != null) {
	                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
	                if (adapter != null)
		                adapter.notifyDataSetChanged();
                }
            }
		}

        @Override
        protected final void onCancelled() {
        }
	}

	//
	// Broadcast Receivers
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
		    // Broadcasts about another playlist's playback are ignored, so this screen's controls
		    // show only its own queue.
		    if (!isPlayingThisPlaylist())
			    return;

            // The state travels as the constant's name in the STATE extra.
            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");

				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
                    case Preparing:
		                if (service != null)
			                setTrackTitle(service.getNowPlayingText());
						// While preparing, the pause button shows and the time restarts at 0:00
						// before the first position arrives.
						updatePlayButtons(true);

						stopBlink();

						// Set current time to zero
                        if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
                        break;

                    // updateControls refreshes the seek bar, times and title and restarts the
                    // one-second polling.
                    case Playing:
						updateControls();
						updatePlayButtons(true);

						stopBlink();
						break;

                    case Paused:
						updatePlayButtons(false);

						// Paused is the only state that starts the blink. Every other state stops
						// it.
						if (blinkTimer != null)
							blinkTimer.start();
						break;

                    case Stopped:
	                    // The seek bar may have been set to null in onStop, so it is looked up
	                    // again before the reset.
	                    if (seekBar == null)
						    seekBar = findViewById(R.id.seekbar);
	                    if (seekBar != null)
                            seekBar.setProgress(0);
	                    setCurrentTime("0:00");
                        updatePlayButtons(false);

						stopBlink();

						// The title is cleared on stop unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
                }
                // Notify the playlist adapter that it should refresh views
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
                    // Position uses the same unit as the seek bar maximum, which updateControls
                    // sets from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
                }

			} else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows the no-track label. Non-empty text is blanked if
				// the service has stopped while a real title is showing.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
			    else if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
					    statusText != null && !statusText.equals(getString(R.string.no_track)))
                    trackTitle = "";
				setTrackTitle(trackTitle);

			} else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
				// A message replaces the title. A missing message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
        }
    }

    /**
     * On connect, the service playlist is either seeded with this list or adopted when the names
     * match, and then any pending autoplay runs. Disconnect only clears serviceBound and leaves
     * the service field as it was.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's reference may be empty, so service is checked for null again below.
            Audio543605.this.service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist sync below.
            updateControls();
            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Sync service playlist to activity playlist if matching
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // A service with no queue, or an empty one, takes this playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the service's instance, which tracks the played items during shuffle
                    playlist = servicePlaylist;
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
				// A launch-intent track takes precedence over playFirstOnConnect. Both are cleared
				// so the track plays once.
				if (autoPlayTrack >= 0) {
                    // playTrack hands the list to the service, sends the play intent for the row
                    // and binds if needed.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
			// Indicators are refreshed even when no playlist exists yet.
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    }; // ServiceConnection

	/**
	 * Read on the UI thread and by CacheSyncTask on its background thread. It is null until the
	 * cache connection arrives.
	 */
	AudioCacheService cacheService;
	private boolean cacheBound;
	private PendingAction cacheSession;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Setting serviceBound here is what lets playTrack skip a second bind.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
	        // The shared cache file is selected before this screen's own file is loaded and
	        // merged.
	        cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio543605_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheSession is dropped together with the connection.
			cacheSession = null;
		}
	};

	SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Inflated view of the info dialog. It is null until onCreateDialog first builds that dialog.
	 */
	View trackInfoView;

	/**
	 * Created with the activity on the UI thread, so runnables posted here run there and may touch
	 * dialogs and views.
	 */
	private final Handler handler = new Handler();

	private boolean isCachedFilePresent(String path) {
		// False for a null or empty path or an unbound cache. Otherwise existence is checked at
		// the path the cache service gives.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Builds "title (album, artist, year)", omitting missing parts, then appends the URL if the
	 * item is sharable. For title T, album A, no artist, year Y the text is "T (A, Y)". With no
	 * title the URL alone is used. The result is always wrapped in the listening-to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {

			// Create listening to <song title>... string
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append info to song title
				if (hasAlbum || hasArtist || hasYear) {
					// The parentheses appear only when at least one of album, artist or year is
					// present.
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasArtist) {
						text += artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear)
						text += year;

					// Close the info string
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}

			} else if (item.uri != null && item.uri.length() > 0)
				text = item.uri;
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The empty named playlist is published before the service starts, so the manager has a target
	 * to fill. The spinner runs until EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543605_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same key as the fixed list built in onCreate, so isSamePlaylist treats both as one list.
		expander.key = "Audio543605/playlist_116";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();

		Audio543605_PlaylistManager.setCurrentPlaylist(newPlaylist);

		// Only resource ids are sent, and the manager reads the four arrays itself.
		playlistIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543605_track_files);
		playlistIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543605_track_titles);
		playlistIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543605_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543605_track_types);
		playlistIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543605_playlist.json");
		// Saving after expansion keeps the stored copy in step, so the next start can load it
		// instead of expanding.
		playlistIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		startRefreshProgress();
	}

	private void savePlaylist() {
		// Save the current playlist so the service can find it
		Intent playlistIntent = new Intent("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.action.SAVE", null, this, Audio543605_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543605_playlist.json");
		// The playlist is handed over through a static setter. The intent carries only the file
		// name.
		Audio543605_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void requestPlaylistLoad(long maxAge) {
		// Load the serialized playlist if it is not older than maxAge
		Intent playlistIntent = new Intent("com.mivorio.dev712412.app984435.Audio543605.PlaylistManager.action.LOAD", null, this, Audio543605_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543605_playlist.json");
		// maxAge is in milliseconds. An older stored copy is answered with PLAYLIST_NOT_LOADED.
		playlistIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Task and pending item are cleared at once so a cancel or destroy after this point finds
	 * nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
	        // Dialog work is posted to the handler created with the activity, whatever thread
	        // delivered the callback.
	        this.handler.post(new Runnable() {
	            @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackMetadata2.empty() is compared by identity, so only that exact object
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {

                        // eol is the platform line separator. Example: item title Show and stream
                        // title Song give Show, two separators, then Song.
                        String eol = System.getProperty("line.separator");

			            // A non-empty stream title is placed under the item title, separated by a
			            // blank line.
			            if (metadata.getSongTitle().length() > 0)
			                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
			            else
			                trackInfoTitle = item.title;

	                    StringBuilder shout = new StringBuilder();
			            // A non-zero streamStatus shows as online. Listener counts and bitrate
			            // follow, one per line.
			            shout.append(getString(metadata.status != 0 ? R.string.metadata_status_online :
					                R.string.metadata_status_offline)).append(eol)
					                .append(getString(R.string.metadata_current_listeners,
							                metadata.currentListeners, metadata.uniqueListeners)).append(eol)
					                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(eol)
					                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(eol)
					                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
			            trackInfoComment = shout.toString();
                    } else {
                        trackInfoTitle = item.title;
	                    trackInfoComment = "";
                    }
                    // Artist, album and year are always cleared on this path, which fills only the
                    // title, the status block and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoReady = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The label reflects lastBadHtml when the dialog opens. If the lookup marked
                    // this URL bad, the Invalid label is logged.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
	        });
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. A service playlist with
     * another name is left untouched.
     */
    private void syncService(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
	        if (servicePlaylist != null) {
		        Playlist.prepare();
		        // The index is only moved when the service holds a playlist that is not equal to
		        // this one.
		        if (!servicePlaylist.isIdentical(playlist)) {
			        // Service has a different playlist; only take over one with the same name
			        if (!servicePlaylist.isSamePlaylist(newPlaylist))
				        return;
			        // The service index is kept if it still points at the playing item. Otherwise
			        // the item is found by identity, then by URL, and -1 means not found.
			        int newIndex = servicePlaylist.getCurrentIndex();
			        if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
					        service.getCurrentItem())) {
				        // Preserve currently playing track...
				        AudioItem item = service.getCurrentItem();
				        if (item != null) {
					        // Example: the service reports index 4, but row 4 of its list is no
					        // longer the playing item. The playing item is then looked up in
					        // newPlaylist, first by identity and then by URL.
					        newIndex = newPlaylist.indexOf(item);
					        if (newIndex == -1)
						        newIndex = newPlaylist.indexOfUri(item.uri);
				        } else {
					        newIndex = -1;
				        }
			        }
			        // An invalid index leaves newPlaylist's own selection unchanged.
			        if (newPlaylist.isValidIndex(newIndex))
				        newPlaylist.setCurrentIndex(newIndex);
		        }
		        // The new list takes the service's playback state so the rows show the right play
		        // or pause marks.
		        newPlaylist.playerState = service.getState();
	        }
            // Reached when the service had no playlist, an identical one, or one with the same
            // name. The list replaces it, and startIndex resets to 0.
            service.setPlaylist(newPlaylist);
		    service.startIndex = 0;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is passed twice. Callers tell the buttons apart by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated messages replace one another instead of
            // queuing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playing and the service is on this playlist. Otherwise
        // play shows.
        boolean includePause = playing && isPlayingThisPlaylist();
	    if (this.playButton == null)
            this.playButton = findViewById(R.id.play);
        if (this.playButton != null) {
            if (includePause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
	    if (this.pauseButton == null)
            this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (includePause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible. stopBlink leaves it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
	        boolean visible;
	        // Ticks before currentTimeView is looked up change nothing, not even blinkVisible.
	        if (currentTimeView != null) {
                visible = blinkVisible;
		        currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
	        }
        }
    });
    /**
     * Starts false, so the first tick hides the time view and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * File for the shuffle and repeat keys. The list position is kept in getPreferences instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.AudioActivity";

    /**
     * storedRepeatMode returns OFF when nothing is saved. Playlist and service are consulted only
     * if the preferences are unavailable.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = storedRepeatMode();
	    if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.service != null)
                mode = this.service.getRepeatMode();
		    else
	            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

	/**
	 * Same order as currentRepeatMode: stored preference first, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = storedShuffleMode();
	    if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.service != null)
                mode = this.service.getShuffleMode();
		    else
	            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode storedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            String repeat = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeat);
        }
        return mode;
    }

    /**
     * An unset key yields SEQUENTIAL, so the fallbacks in currentShuffleMode apply only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode storedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String shuffle = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        return mode;
    }

    /**
     * Service, playlist, indicator and stored preference are all updated, so the next start reads
     * the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
	    if (service != null)
            service.setRepeatMode(mode);
	    if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

	    SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes synchronously on the calling thread, which here is the UI thread.
                editor.commit();
            }
        }
	    if (message != null && message.length() > 0) {
		    showToast(message);
	    }
    }

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles at once. Turning it off only changes the mode and leaves
        // the order as it is.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        // The service's list is updated too, so the next track the service picks follows the new
        // mode.
        Playlist servicePlaylist = this.service != null ? this.service.getPlaylist() : null;
        if (servicePlaylist != null) {
	        servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when hasSameOrder says it is not this
            // playlist, which was just shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ?
				    ! servicePlaylist.hasSameOrder(this.playlist) : true))
	        	servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);

	    SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

	    if (message != null && message.length() > 0)
		    showToast(message);
    }

	/**
	 * OFF shows the plain icon in the muted color, and ONE_TRACK shows the repeat-one icon in
	 * primary. ALL_TRACKS shows the plain icon, which ends in primary because the last
	 * setColorFilter call wins.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int color;
			switch (mode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int color;
			switch (mode) {
			// SEQUENTIAL restores the plain drawable and mutes it.
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			// The current drawable is kept; only the tint changes to the primary color.
			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, position valid, not a
	 * live stream, and phone hardware for ringtones. Each failure shows its own toast instead of
	 * starting the service.
	 */
	private void setAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getTypeLabel throws for anything but the three RingtoneManager types, so
						// only those may reach setAsSound.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds work without telephony. Only the ringtone
						// type needs a phone.
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							// The item itself travels in the intent, so the service does not need
							// this playlist.
							ringtoneIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
							// The folder goes along so the service can locate asset items stored
							// under a playlist subfolder.
							ringtoneIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							// type is the RingtoneManager constant, not the request code used in
							// the permission chain.
							ringtoneIntent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						} else {
							// A ringtone request on a device without phone hardware shows the
							// unable_to_set_ringtone_on_wifi toast instead.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by this screen have labels. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int stringId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * The selection is set before the adapter lookup, so the service receives the list with this
	 * position as current.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
    	// Nothing is sent unless the adapter yields an item and a service is bound, yet the local
    	// selection has already moved.
    	AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && service != null) {
			service.setPlaylist(playlist);
	        service.startIndex = 0;
            service.setAutoPlay(false);
            // The play intent carries only the index, because the list was handed over through
            // setPlaylist just above.
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
            startService(intent);
	        // The title view is looked up again on the next title update.
	        titleView = null;
	        // Without a binding, updates for the title and time would never arrive, so the play
	        // intent is reused to bind.
	        if (!serviceBound) {
				// We still need to bind to the service or title/time won't show
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
				updateControls();
            }
        }
    }

    /**
     * Re-reads the seek bar each call. Without one it does nothing, and without this playlist
     * playing it resets everything to the no-track state.
     */
    private void updateControls() {

        this.seekBar = findViewById(R.id.seekbar);
	    if (this.seekBar == null)
		    return;

        // Seeking is enabled only while the service plays this playlist.
        if (service != null && isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (service.isPrepared()) {

                // The seek bar maximum equals the duration, so progress values and getPosition
                // share one unit.
                int max = service.getDuration();
                this.seekBar.setMax(max);

	            // If no track info yet, set default...
	            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
		            setTrackTitle(service.getNowPlayingText());

                // A position of -1 shows as 0:00 with the bar at the start. A duration of -1
                // likewise shows a total of 0:00.
                int position = service.getPosition();
				if (position != -1) {
                    this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
					setCurrentTime("0:00");
                }
                int duration = service.getDuration();
				if (duration != -1)
	                setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");
                // The progress updates restart only while playing. progressRunnable posts itself
                // again every 1000 ms until playback stops.
                if (service.isPlaying())
                    this.seekBar.postDelayed(progressRunnable, 1000);

            } else {
                // An unprepared service leaves the bar enabled at 0, with the time texts as they
                // were.
                this.seekBar.setProgress(0);
            }
            // A new listener is set on every call and replaces the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this playlist. The time label updates
                    // either way.
                    if (fromUser && service != null) {
                        if (isPlayingThisPlaylist())
                            service.seekTo(progress);
	                    setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            }); // setOnSeekBarChangeListener

            // The play and pause buttons follow the service's playing flag.
            updatePlayButtons(service.isPlaying());

        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

			updatePlayButtons(false);

			// Set current and total time to zero
			setCurrentTime("0:00");
			setTotalTime("0:00");

			// With no service on this list, the bar is disabled, the times are zeroed, the title
			// shows the no-track text and the blink stops.
			setTrackTitle(getString(R.string.no_track));

	        stopBlink();

            // Notify the playlist adapter that it should refresh views
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }// updateControls

    /**
     * Sets the current elapsed time to timeString.
     */
	private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null)
            this.currentTimeView = findViewById(R.id.time_current);
	    if (this.currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Sets the total duration to timeString.
     */
	private void setTotalTime(String timeString) {
        if (this.totalTimeView == null)
            this.totalTimeView = findViewById(R.id.time_total);
	    if (this.totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Sets the track title to titleString.
     */
	private void setTrackTitle(String titleString) {
	    // statusText is updated even without a title view, so saving and no-track comparisons
	    // still see the newest text.
	    statusText = titleString;
        if (this.titleView == null)
            this.titleView = findViewById(R.id.track_title);
	    if (this.titleView != null)
            this.titleView.setText(titleString);
	}

	private void stopBlink() {
		// Does nothing until setCurrentTime has looked up currentTimeView.
		if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Make sure visible
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares with isSamePlaylist rather than object identity, so a reloaded copy of this
        // list still counts.
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Polls the service position once per second while playing and stops by itself when playback
     * ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
			if (service != null && seekBar != null) {
				int position = service.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
                if (service.isPlaying())
                    seekBar.postDelayed(this, 1000);
	        }
        }
    };

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Uses the activity's own preferences, separate from PREFS_NAME. Defaults to the top
			// row.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
	    }
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1), when no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Player state and current track are stored next to the scroll index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * The adapter is created once. Later calls only swap its playlist, then restore the scroll
     * position and handle any pending autoplay.
     */
    private void setupAdapter() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
	        // The activity is passed three times: as context, as context menu listener and as item
	        // click listener.
	        recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio543605));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
	        if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

		// Runs after every adapter update, so the saved row is restored each time the list is
		// replaced.
		restoreListPosition();

        if (this.playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean matching = this.playlist.isSamePlaylist(service.getPlaylist());
                // Reads as isStopped() || (isPaused() && !matching). A service paused on this same
                // list is not restarted.
                if (service.isStopped() || service.isPaused() && !matching)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean matching = this.playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !matching)
                    playTrack(0);
            } else
                return;

            // Reached only when an autoplay branch ran. With neither pending, the method has
            // already returned.
            playFirstOnConnect = false;
        }
    }
}
