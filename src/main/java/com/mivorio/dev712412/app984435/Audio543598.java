/*
 * Shows one audio playlist as a RecyclerView with transport controls, shuffle and repeat toggles
 * and per-item context actions. Playback runs through a bound AudioService and downloads through a
 * bound AudioCacheService. The playlist is either built at once from resource arrays in onCreate
 * or obtained from the Audio543598_PlaylistManager service. That service takes and returns lists
 * through its static setCurrentPlaylist and getCurrentPlaylist and reports back through local
 * broadcasts handled by PlaylistManagerReceiver. Service bindings and the three broadcast
 * receivers are set up in onStart and torn down in onStop. Shuffle and repeat modes are stored in
 * SharedPreferences and copied onto both the local playlist and the service's playlist, and
 * setting a track as a system sound passes through the write-settings screen, then the storage
 * permission, then SetRingtoneService.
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

/**
 * The activity is its own click listener for the control buttons and its own PlaylistAdapter
 * listener, so row taps arrive in onItemClick and row long-presses in onCreateItemContextMenu.
 */
public class Audio543598 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean enabled = true;

	/**
	 * Static, so every instance of this activity asks the same AdGate in shouldShowAds.
	 */
	private static AdGate adManager = new AdGate();

	private static final String EVENT_CATEGORY = "Audio";

	@Override
	protected final String getActivityType()
	{
		return EVENT_CATEGORY;
	}

	private static String getEventCategory()
	{
		// Gives "audio_event": "Audio" lower-cased, with "_event" appended.
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ad display is decided by the shared AdGate for this activity under the key "none".
		return adManager.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		// The superclass runs its own ad loading first; then a banner goes into the
		// contentAdLayout container of this layout.
		super.loadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dispatches on the clicked view's id. Play, pause and stop act only when the service is bound
	 * and otherwise do nothing. Prev and next talk to the service only if it is playing this
	 * activity's list; otherwise they move the local list's cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		final int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this activity's list before the PLAY intent arrives, so the
				// index in the intent refers to this list.
				audioService.setPlaylist(playlist);

				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index comes from the local list's cursor, e.g. a list whose current index is
				// 3 sends 3; with no list it sends 0.
				intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventCategory();
				getString(R.string.Audio543598_activity_title);
				Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio543598");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// isPlayingThisPlaylist is true only with a non-null audioService, so the service
			// calls in this branch have a bound service.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// When another list (or none) is playing, only the local cursor moves, and the
				// adapter refresh redraws the rows so the new current index is visible.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Moves the local cursor forward with the MANUAL reason, the counterpart of
				// previous() in the prev branch.
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// naming each new state.
			switch (repeatMode)
			{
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
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local list, then to the service's list, then to the icon and
	 * the stored preference, and toasts the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Switching to SHUFFLE reorders the local list right away; switching to SEQUENTIAL
				// only changes the mode field here.
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			// The service's list is reshuffled unless hasSameOrder reports it already matches the
			// freshly shuffled local list, so two lists reported as matching keep one order; with
			// no local list it is shuffled on its own.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist)))
			{
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode called right after reads the
				// new value.
				editor.commit();
			}
		}

		// The options menu passes null here so that choosing from the menu changes the mode
		// without a toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE keeps whatever drawable the button has and tints it with primaryTint; SEQUENTIAL and
	 * any other mode reset the shuffle drawable and tint it with secondaryTint, the dimmer off
	 * colour set in applyThemeColors.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated first so the running player follows the new mode, then the local
	 * list, icon and stored preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Stored under REPEAT_MODE as the enum constant name, which getSavedRepeatMode
				// turns back into the enum.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS both use the plain repeat
	 * drawable and differ only in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A named preferences file in mode 0, shared by the shuffle and repeat settings; the list
	 * scroll position uses the separate activity-private getPreferences file.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
	}

	// Saved mode first, then the current playlist, then the service
	private Playlist.RepeatMode getRepeatMode()
	{
		// getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
		// fallbacks below apply only when getAppPreferences returns null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat, a missing stored value already yields SEQUENTIAL, so the playlist and
		// service are consulted only when no preferences object exists.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences settings = getAppPreferences();
		// valueOf throws IllegalArgumentException if the stored string is not the name of a
		// RepeatMode constant.
		return (settings != null) ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences settings = getAppPreferences();
		// Reads back the name written by setShuffleMode under PLAYLIST_MODE; an unknown name makes
		// valueOf throw.
		return (settings != null) ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Codes 1 to 3 serve twice: as context-menu group ids for the three sound actions and as
	 * request codes for the storage permission, and onRequestPermissionsResult maps them back to a
	 * sound type.
	 */
	private static final int FILE_SAVE_PERMISSION_CODE_RINGTONE = 1;
	private static final int FILE_SAVE_PERMISSION_CODE_NOTIFICATION = 2;
	private static final int FILE_SAVE_PERMISSION_CODE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * The sound action and row position waiting for a permission answer; -1 in both means nothing
	 * is pending. They survive the trip to the settings screen or the permission dialog because
	 * the answer arrives in a separate callback.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Builds the long-press menu for one row. Every entry uses the action as its group id and the
	 * row position as its item id, which is how onContextItemSelected learns both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The track-info entry needs an item to show, so it is added only when the row
				// resolves to one; otherwise the header falls back to a generic title.
				menu.add(MENU_CATEGORY_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone radio, as reported by hasTelephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(FILE_SAVE_PERMISSION_CODE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(FILE_SAVE_PERMISSION_CODE_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(FILE_SAVE_PERMISSION_CODE_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (contextShareEnabled)
			{
				menu.add(MENU_CATEGORY_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio543598_activity_title);
	}

	/**
	 * Switches for the context-menu and options-menu entries; the context flags are checked both
	 * when the menu is built and again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Routes a context-menu choice by its group id, using the item id as the playlist position.
	 * Known groups return true after acting, or after doing nothing when a precondition fails;
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int itemId = menuItem.getItemId();
		// An item id of -1 carries no position, so such items go straight to the superclass.
		if (itemId != -1)
		{
			switch (menuItem.getGroupId())
			{
				case MENU_CATEGORY_INFO:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// onPrepareDialog for the progress dialog reads pendingTrackInfoItem
							// to start the lookup, so it must be set before showDialog.
							pendingTrackInfoItem = audioItem;
							showDialog(CONTEXT_DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case FILE_SAVE_PERMISSION_CODE_RINGTONE:
					if (ringtoneEnabled)
					{
						// The same split repeats for the three sound types: with write-settings
						// access the storage permission is checked next; without it the user is
						// first sent to the system settings screen, and onActivityResult resumes
						// from there.
						if (canWriteSettings())
							requestStorageAndSetSound(FILE_SAVE_PERMISSION_CODE_RINGTONE, itemId);
						else
							requestSettingsPermission(FILE_SAVE_PERMISSION_CODE_RINGTONE, itemId);
					}
					break;
				case FILE_SAVE_PERMISSION_CODE_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStorageAndSetSound(FILE_SAVE_PERMISSION_CODE_NOTIFICATION, itemId);
						else
							requestSettingsPermission(FILE_SAVE_PERMISSION_CODE_NOTIFICATION, itemId);
					}
					break;
				case FILE_SAVE_PERMISSION_CODE_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStorageAndSetSound(FILE_SAVE_PERMISSION_CODE_ALARM, itemId);
						else
							requestSettingsPermission(FILE_SAVE_PERMISSION_CODE_ALARM, itemId);
					}
					break;
				case MENU_CATEGORY_SHARE:
					if (contextShareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								// Wraps the chosen item's title, artist, album, year and, for
								// remote items, its uri into the shared text.
								String text = getNowPlayingText(audioItem);
								if (text.length() == 0)
								{
									// Falls back to the label LabelResolver gives for
									// lastTrackIndex when the built text is empty.
									String titleText = LabelResolver.getLabel(this, lastTrackIndex);
									text = getString(R.string.listening_to, titleText);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;
				// Downloads the item and plays it when the download finishes. The play request is
				// packed into a PendingIntent and handed to the cache service, either through its
				// bound object or through a DOWNLOAD intent with AUTOPLAY set. Live streams and
				// items that are not downloadable are skipped.
				case MENU_CATEGORY_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// A fresh request code per PendingIntent keeps two requests apart:
							// PendingIntents with matching intents and the same request code are
							// treated as one, and their extras are not part of that match.
							int requestId = IdGenerator.next();
							Playlist listToPlay = playlist;
							String audioTitle = audioItem.title;

							Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

							if (listToPlay != null)
							{
								playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", listToPlay.id);
							}
							// The prefix and playlist id go along so the player side can find this
							// activity's list through the manager.
							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543598_PlaylistManager.getPrefix());
							if (audioTitle != null && !audioTitle.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", audioTitle);
							}

							// The LOAD intent for the same json file travels with the play request
							// under PLAYLIST_LOAD_INTENT, so whoever handles PLAY can have the
							// saved list reloaded.
							Intent loadIntent = Audio543598_PlaylistManager.createLoadIntent(this, "Audio543598_playlist.json");
							PendingIntent loadAction = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

							playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", loadAction);

							PendingIntent playAction = PendingIntent.getService(this, requestId, playIntent, 0);
							if (playAction != null)
							{
								// With the cache service bound the request goes straight to it;
								// otherwise the service is started with a DOWNLOAD intent carrying
								// the same uri and PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playAction);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);

									intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playAction);

									startService(intent);
								}

								getEventCategory();
								getString(R.string.Audio543598_activity_title);
								Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio543598");
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Same eligibility checks as download-and-play, but the download is only queued
				// and AUTOPLAY is false.
				case MENU_CATEGORY_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);

								intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;
				case MENU_CATEGORY_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; there is no intent route for it.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case MENU_CATEGORY_PLAY:
				case MENU_CATEGORY_PLAY_ALTERNATE:
					// Both play categories play the chosen position exactly as a row tap does.
					playTrack(itemId);

					getEventCategory();
					getString(R.string.Audio543598_activity_title);
					Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio543598");
					break;
				case MENU_CATEGORY_PAUSE:
					// Pause and stop act only when the service is playing this list and the chosen
					// row is its current track; any other row is ignored.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case MENU_CATEGORY_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case MENU_CATEGORY_RESET_POSITION:
					// For the current track of the playing list this seeks back to 0 ms and zeroes
					// the cache service's size record; for other rows it zeroes only the size
					// record, which needs the bound cache service. The list is redrawn only if one
					// of these happened.
					if (audioService != null && playlist != null)
					{
						boolean updated = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							// Set active item to offset 0 ms
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
							}

							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);

							updated = true;
						}

						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_CATEGORY_DELETE:
					// Removes the item from the cache, through the bound cache service or by
					// starting it with a DELETE intent carrying the uri.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Every handled group, including those whose checks failed, reports the choice as
			// consumed.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Treats a missing TelephonyManager as having telephony; only PHONE_TYPE_NONE counts as no
	 * radio. A device reporting NONE gets false, which hides the ringtone entry and makes
	 * setTrackAsSound refuse the ringtone type.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * startProgressWhenReady records a refresh animation requested before the options menu
	 * existed; needRefreshAction decides whether the refresh item stays in the menu. Both are
	 * saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private MenuItem refreshItem; // Valid after onCreateOptionsMenu if needRefreshAction == true

	/**
	 * The refresh animation is the refresh item's expanded action view. Before onCreateOptionsMenu
	 * has cached the item, the request is only remembered and replayed there.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a menu created later does not start an animation that
	 * has already been stopped.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the button constant;
		// cancelling through back or an outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the action and position, then asks the user to open the system write-settings
	 * screen. The answer comes back in onActivityResult under WRITE_SETTINGS_REQUEST_CODE;
	 * declining or cancelling clears the pending pair.
	 */
	private void requestSettingsPermission(int permissionCode, int trackIndex)
	{
		pendingPermissionType = permissionCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: uri opens the settings page for this application's
								// package.
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
								startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Sets the pending pair first, because the permission answer arrives in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. Three outcomes follow: rationale
	 * dialog then request, direct request, or, with the permission already granted, setting the
	 * sound at once and clearing the pending pair.
	 */
	private void requestStorageAndSetSound(int permissionCode, int trackIndex)
	{
		pendingPermissionType = permissionCode;
		pendingTrackIndex = trackIndex;

		final String type = "android.permission.WRITE_EXTERNAL_STORAGE";

		if (ContextCompat.checkSelfPermission(this, type) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, type))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int i)
							{
								switch (i)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is pendingPermissionType, which at this
										// point holds the same value as permissionCode.
										ActivityCompat.requestPermissions(Audio543598.this, new String[]{type}, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{type}, permissionCode);
			}
		}
		else
		{
			// Maps the request code to the RingtoneManager sound type; other codes do nothing.
			switch (permissionCode)
			{
				case FILE_SAVE_PERMISSION_CODE_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case FILE_SAVE_PERMISSION_CODE_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case FILE_SAVE_PERMISSION_CODE_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, that the device has telephony. Each
	 * failure gets its own toast, and success hands the item, the playlist folder and the sound
	 * type to SetRingtoneService.
	 */
	private void setTrackAsSound(int trackIndex, int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (audioItem != null)
				{
					if (!audioItem.type.isLiveStream())
					{
						if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", soundType);

							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by the sound actions have names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId = 0;
		switch (soundType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	// Builds "Title (artist, album, year)" followed by the item uri where the item asks for it
	private String getNowPlayingText(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Builds the parenthesised part from whichever of artist, album and year are
				// non-empty, joined by ", ". For example title "Song", artist "A", no album and
				// year "1999" give "Song (A, 1999)"; album "B" alone gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}

				// Remote items get their uri appended after a space.
				text = audioItem.isRemote() ? ((title.length() > 0 ? title + " " : title) + audioItem.uri) : title;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				text = audioItem.uri;
			}
		}

		// Every path, including a null item, wraps the text in the listening_to string.
		return getString(R.string.listening_to, text);
	}

	int lastTrackIndex = -1;

	/**
	 * Refreshes the seek bar, times, title and play/pause buttons. When the service plays this
	 * list the bar follows the player; otherwise everything returns to the idle state and the list
	 * is redrawn. The seek bar is looked up again on each call because onStop drops the reference.
	 */
	private void updateControls()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is pulled from the service only when no title view is cached, no
					// text is stored or the stored text is the no-track text, so a title set from
					// a broadcast is not overwritten; playTrack clears trackTitleView to force
					// this refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					String timeText;

					int pos = audioService.getPosition();
					// A position of -1 means the player cannot report one, so the bar and the
					// label are shown at zero.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					int totalDuration = audioService.getDuration();
					String totalTimeText = ((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");
					setTotalTimeText(totalTimeText);

					if (audioService.isPlaying())
					{
						// Starts the one-second progressUpdater chain, which reposts itself while
						// the player keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; progress set in code arrives with fromUser
						// false, so the bar's own updates do not loop back into seeks.
						if (fromUser && audioService != null)
						{
							// If another list has taken over the player, the label follows the
							// drag but no seek is sent.
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinkingAndShow();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Pause is shown only while playing this activity's list, and play otherwise; the two buttons
	 * are never visible together. They are found lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * The playlist travels through the static setCurrentPlaylist, not through the intent. It must be set
	 * before startService so the manager sees this list when it handles SAVE.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.action.SAVE", null, this, Audio543598_PlaylistManager.class);
		// The same json file name is used by loadPlaylist, expandPlaylist and the load intent in
		// download-and-play, so all of them read and write one saved list.
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543598_playlist.json");
		Audio543598_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Created with no Looper argument during construction, so it posts to the main thread;
	 * showTrackInfo and the track-info fallbacks rely on that to touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured when the activity is created.
	 */
	private int initialRotation = -1;

	/**
	 * Track to start once both the playlist and the service are present, read from the
	 * AutoPlayTrack extra on first creation; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to start under the same conditions as autoPlayTrack; onCreate resets it to
	 * false.
	 */
	private boolean pendingAutoPlay;
	private boolean playlistExpandable;
	/**
	 * Set while a configuration change retains the instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Last text given to setTrackTitle, kept even when no title view exists; it is saved with the
	 * instance state and compared with the no-track text in several places.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown by this activity. onServiceConnected can swap it for the service's matching
	 * list and PlaylistManagerReceiver for a loaded or expanded one.
	 */
	private Playlist playlist;
	private PendingAction cacheBinder;
	private PlayerType playerMode = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	private Toast toast = null;

	private int primaryTint = 0xDFFFFFFF;
	private int secondaryTint = 0xDFFFFFFF;

	/**
	 * Works out the control tints and applies them. A suggestedColor of -1 means no suggestion,
	 * and the toolbar theme's text colour is used instead. Since -1 is also the int value of
	 * opaque white 0xFFFFFFFF, that colour passed as a tint is read as no suggestion.
	 */
	private void applyThemeColors(final int suggestedColor)
	{
		int resId;

		if (suggestedColor == -1)
		{
			resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			primaryTint = suggestedColor;
		}

		// The secondary tint starts equal to the primary one and keeps that value when the theme
		// has no toolbar_theme attribute.
		secondaryTint = primaryTint;

		resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryTint);
		}

		// Primary tint goes on play, pause, prev, next and the three text views; shuffle and
		// repeat start with the secondary tint, and updateShuffleIcon and updateRepeatIcon later
		// switch them to primary when active.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryTint);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryTint);

		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryTint);

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Ids for the two managed dialogs: the filled-in track-info dialog and the progress dialog
	 * shown while the info is fetched.
	 */
	private static final int CONTEXT_DIALOG_SHOW_TRACK_INFO = 2;

	/**
	 * State of the track-info feature. The fields are saved in onSaveInstanceState and restored in
	 * onCreate so a dialog that was open or loading survives recreation.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a write from another thread is seen by the main thread; isNewBadHtml
	 * compares stream uris against it.
	 */
	volatile String lastInvalidHtml;
	private View trackInfoView;
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private static final int CONTEXT_DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Stops the pause blinking and forces the time label visible, since the blinker may have left
	 * it invisible mid-cycle.
	 */
	private void stopBlinkingAndShow()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets up the controls and the list, restores saved state, and then gets a playlist. If the
	 * manager is idle, an expandable list is loaded through it and any other list is built at
	 * once; if the manager is busy, only the flags and the refresh animation are set and its
	 * broadcast supplies the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the broadcast receivers with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio543598_activity_title);

		final ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			// applyColors later looks the container up by R.id.music_controls.
			musicControls.setInflatedId(-1);

			// A null inflated view hides the stub so no empty space is left.
			View view = musicControls.inflate();
			if (view == null)
				musicControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btn;
		btn = findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);
		recyclerView = findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since the view is used here without a null check.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track-info lookup was in progress before recreation; it forces a zero maximum
		// age for the playlist load.
		boolean fetchRecommended = false;

		if (savedInstanceState != null)
		{
			// Restore value of members from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				fetchRecommended = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on first creation, so a rotation does not replay an autoplay
		// request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		if (!Audio543598_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543598_track_types, R.array.Audio543598_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A maximum age of 0 while track info is shown or pending, otherwise one day:
				// 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMS = (showingTrackInfo || fetchRecommended) ? 0 : 24 * 60 * 60 * 1000L;

				loadPlaylist(maxAgeMS);
			}
			else
			{
				// A list that is not expandable is built synchronously from the four resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio543598/playlist_109";
				// addTracks returns the expander to use from here on, so the result is reassigned.
				expander = expander.addTracks(this, R.array.Audio543598_track_files, R.array.Audio543598_track_titles, R.array.Audio543598_track_descriptions, R.array.Audio543598_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// Both build paths use the same key and owner class name, so a list built here and one
				// expanded later share the same identity.
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				updatePlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only on first creation, since a recreated activity already restored both flags
				// from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543598_track_types, R.array.Audio543598_track_files);
			}

			if (Audio543598_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		applyThemeColors(-1);
	}

	/**
	 * A background of -1 leaves the current background alone; otherwise it is stored and applied
	 * to the controls container. The tint goes through applyThemeColors, where -1 again means use
	 * the theme colour.
	 */
	@Override
	protected final void applyColors(int background, int tint)
	{
		if (background != -1)
		{
			backgroundColor = background;
			LinearLayout musicControlsContainer = findViewById(R.id.music_controls);
			if (musicControlsContainer != null)
			{
				musicControlsContainer.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(tint);
	}

	private int backgroundColor;

	/**
	 * Managed dialogs are created once per id and reused until removeDialog drops them, while
	 * onPrepareDialog runs before every showing. The track-info view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case CONTEXT_DIALOG_SHOW_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int i)
							{
								// OK and cancel both clear showingTrackInfo, so a later recreation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			}
			case CONTEXT_DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						// Cancelling the progress dialog stops the running lookup, forgets the
						// item and drops the dialog so the next request builds a new one; if no
						// task exists, nothing is cleared.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;

							removeDialog(CONTEXT_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progress;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For the info dialog, each section (artist, album, year, stream status, description)
		// shows its heading, divider and text only when the value is non-empty. For the progress
		// dialog, this is where the lookup for pendingTrackInfoItem starts.
		switch (id)
		{
			case CONTEXT_DIALOG_SHOW_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View viewHeading, viewLine;

					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					viewHeading = trackInfoView.findViewById(R.id.artist_heading);
					viewLine = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					viewHeading = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					viewHeading = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					viewHeading = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// text, restoring the offset saved by onSaveInstanceState.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (viewHeading != null)
						{
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case CONTEXT_DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null)
				{
					// Live streams are queried with StreamInfoTask2 unless their uri equals
					// lastInvalidHtml, in which case the dialog opens at once with empty metadata.
					if (audioItem.type.isLiveStream())
					{
						if (isNewBadHtml(audioItem.uri))
						{
							// Keeps the item in pendingTrackInfoItem while the stream task runs.
							pendingTrackInfoItem = audioItem;

							StreamInfoTask2 task = new StreamInfoTask2(new Audio543598TrackInfoDownloadListener(this, audioItem));
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
						else
						{
							showTrackInfo(audioItem, TrackMetadata2.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = audioItem;

						// Non-stream items are read through a metadata callback: assets with
						// AssetInfoTask on the asset's file descriptor, everything else with
						// StreamInfoTask on the uri.
						MetadataCallback callback = new Audio543598TrackInfoMetadataCallback(this, audioItem);

						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								String fileName = audioItem.uri;
								String audioFolder = (playlist != null) ? playlist.folder : null;
								// The playlist folder, when set, prefixes the asset name: folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (audioFolder != null && !"".equals(audioFolder))
								{
									fileName = audioFolder + "/" + fileName;
								}

								AssetFileDescriptor fd = getAssets().openFd(fileName);
								task.execute(fd);
							}
							catch (final IOException ex)
							{
								// An asset that cannot be opened ends the lookup, and a fallback
								// runnable is posted to the main thread instead of the task.
								ex.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Audio543598TrackInfoFallbackRunnable(this, audioItem));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;

							task.execute(audioItem.uri);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// With no item to look up, an unavailable-info runnable is posted and the
						// failure is logged to analytics.
						handler.post(new Audio543598TrackInfoUnavailableRunnable(this));
					}

					Analytics.trackEvent(EVENT_CATEGORY, "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	// Shows the title and description of an item without further metadata
	private void showItemTrackInfo(AudioItem audioItem)
	{
		// Closes the progress dialog first, then blanks the artist, album, year and stream fields
		// so values from an earlier track do not show.
		removeDialog(CONTEXT_DIALOG_GETTING_TRACK_INFO);

		trackInfoTitle = audioItem.title;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";

		trackInfoDescription = audioItem.description;

		trackInfoScrollY = 0;

		showingTrackInfo = true;

		showDialog(CONTEXT_DIALOG_SHOW_TRACK_INFO);
	}

	/**
	 * Fills the dialog fields from stream metadata. Metadata equal to TrackMetadata2.empty(),
	 * compared by reference, or null counts as none.
	 */
	private void setTrackInfoFromMetadata(AudioItem audioItem, TrackMetadata2 metadata)
	{
		String shoutcastText;

		if (metadata != null && metadata != TrackMetadata2.empty())
		{
			final String LS = System.getProperty("line.separator");
			String info = metadata.getSongTitle();
			// The song title goes below the item title after a blank line: title "Radio" and song
			// "X" give "Radio", two line separators, then "X". An empty song title leaves the item
			// title alone.
			trackInfoTitle = (info.length() > 0) ? (audioItem.title + LS + LS + info) : audioItem.title;
			// Five lines: online or offline depending on whether status is non-zero, then current
			// and unique listeners, peak listeners, maximum listeners and bitrate.
			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + LS
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + LS
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + LS
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called with the lookup result. The task and pending item are cleared at once, and the dialog
	 * work is posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(CONTEXT_DIALOG_GETTING_TRACK_INFO);

					setTrackInfoFromMetadata(audioItem, metadata);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(CONTEXT_DIALOG_SHOW_TRACK_INFO);

					// Labels the analytics event by whether the uri differs from lastInvalidHtml.
					Analytics.trackEvent(EVENT_CATEGORY, "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * True for any non-null uri other than the last one recorded as invalid; a null uri gives
	 * false, so with lastInvalidHtml null any non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return (uri != null && !uri.equals(lastInvalidHtml));
	}

	/**
	 * Maps a cache file name to a path through the cache service and checks that the file exists.
	 * It gives false when the cache service is not bound or the name is null or empty.
	 * CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Share is pinned to the action bar or removed. The refresh item is kept, cached in
	 * refreshItem and given any deferred animation only when needRefreshAction is set; otherwise
	 * it is removed and the reference cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The inflater goes to the superclass helper, which builds the rest of the menu and
		// supplies the return value.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Before each showing, the submenu entries matching the current shuffle and repeat modes are
	 * checked; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int modeId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Group ids for the remaining context actions, kept apart from the sound request codes 1 to 3
	 * so each group id selects one action.
	 */
	private static final int MENU_CATEGORY_SHARE = 4;
	private static final int MENU_CATEGORY_INFO = 6;
	private static final int MENU_CATEGORY_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CATEGORY_DOWNLOAD = 12;
	private static final int MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CATEGORY_PLAY = 14;
	private static final int MENU_CATEGORY_PLAY_ALTERNATE = 15;
	private static final int MENU_CATEGORY_PAUSE = 16;
	private static final int MENU_CATEGORY_STOP = 17;
	private static final int MENU_CATEGORY_RESET_POSITION = 18;
	private static final int MENU_CATEGORY_DELETE = 19;

	/**
	 * This builds a fresh list shell with the same key, modes and owner class name as in onCreate and
	 * hands it over through the static setCurrentPlaylist before the service starts. The manager expands
	 * it from the resource arrays named in the intent and saves it afterwards. It answers with
	 * PLAYLIST_EXPANDED or an ERROR status, and either one stops the refresh animation.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543598_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio543598/playlist_109";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio543598_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543598_track_files);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543598_track_titles);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543598_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543598_track_types);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543598_playlist.json");
		// The manager saves the expanded list to the json file, so a later LOAD from onCreate or
		// onRestart finds it.
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Returns true for the actions it completes; the shuffle items and repeat items chosen without
	 * a playlist leave handled false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeat;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// The scroll position is saved before the list is replaced, and
				// restoreListPosition in updatePlaylistView puts it back after the expanded list
				// arrives.
				saveListPosition();
				expandPlaylist();

				handled = true;

				getEventCategory();
				getString(R.string.Audio543598_activity_title);
				Analytics.trackEvent(EVENT_CATEGORY, "Refresh", "Audio543598");
				Analytics.trackEvent(EVENT_CATEGORY, "Refresh", null);
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.share:
			{
				String text = "";

				// With a prepared player, the share text is the service's now-playing title unless
				// that is the no-track text, with the uri appended for remote items. Otherwise it
				// is built from the local list's current item.
				if (audioService != null && audioService.isPrepared())
				{
					final String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, audioTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";

						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();

					text = getNowPlayingText(audioItem);
				}

				// An empty text falls back to the label for lastTrackIndex, so the share sheet
				// always receives some text.
				if (text.length() == 0)
				{
					String titleText = LabelResolver.getLabel(this, lastTrackIndex);
					text = getString(R.string.listening_to, titleText);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles player broadcasts, but only while the service is playing this activity's list;
	 * broadcasts about another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action))
				{
					RecyclerView.Adapter adapter;

					String stateDescription = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
					intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

					// valueOf throws if the STATE extra is missing or not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateDescription);
					switch (state)
					{
						// While preparing, the title comes from the service, the pause button
						// shows before playback actually starts, and the time returns to zero.
						case Preparing:
							if (audioService != null)
							{
								String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}

							updatePlayPauseButtons(true); // Assume audio is started
							stopBlinkingAndShow();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							break;
						case Playing:
							// updateControls also restarts the one-second progress updates for the
							// new playback.
							updateControls();
							updatePlayPauseButtons(true);

							stopBlinkingAndShow();

							break;
						case Paused:
							updatePlayPauseButtons(false);

							if (blinker != null)
							{
								// A paused player makes the time label blink until playback
								// resumes or stops.
								blinker.start();
							}

							break;
						case Stopped:
							// onStop drops the seek bar reference, so it is looked up again here.
							if (seekBar == null)
								seekBar = findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							stopBlinkingAndShow();

							// Stopping clears a real track title but leaves the no-track text in
							// place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
						default:
							break;
					}

					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0)
					{
						// A new title that arrives after the player has stopped is replaced by an
						// empty one while a real title is shown; a missing or empty title becomes
						// the no-track text.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				}
				else if (!"com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action))
				{
					String title = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");

					if (title != null)
					{
						setTrackTitle(title);
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventCategory();
		getString(R.string.Audio543598_activity_title);
		Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio543598");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Back from the system write-settings screen: with access granted the stored action
			// resumes with the storage permission step, otherwise the pending pair is cleared.
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
						requestStorageAndSetSound(pendingPermissionType, pendingTrackIndex);
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		// Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();

		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(state);
	}

	/**
	 * Maps the request code back to a sound type and applies it to pendingTrackIndex when the
	 * first result is a grant. The pending pair is cleared afterwards for every request code,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case FILE_SAVE_PERMISSION_CODE_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case FILE_SAVE_PERMISSION_CODE_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case FILE_SAVE_PERMISSION_CODE_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The view is found once and cached; onStop does not clear it.
	 */
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local cursor, then starts the track through the service if the adapter has an item
	 * at that index and the service object exists. A connection that has been lost is bound again
	 * with the same intent; otherwise the controls are refreshed at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			// The service gets this list before PLAY so TRACK_INDEX addresses it, and autoplay is
			// turned off.
			audioService.setPlaylist(playlist);

			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the cached view makes updateControls take the title from the service, as
			// its title check starts with a null trackTitleView.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				// bindRequested is set before binding so onStart does not bind a second time;
				// onServiceConnected then refreshes the controls.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * The text is stored even when the view is missing, so it can be saved and shown later.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before the task runs, since doInBackground reads the activity's
		 * playlist and services through it.
		 */
		Audio543598 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The Boolean result tells onPostExecute whether any cache state changed and the list
			// needs redrawing.
			boolean updatedUI = false;

			if (activity.playlist == null || activity.audioCacheService == null)
			{
				return updatedUI;
			}

			// With caching disabled, haveFile is false for every item, so every cached flag is
			// cleared and DOWNLOADED items return to NONE.
			final boolean keepCached = CacheSettings.isCacheEnabled();
			final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null)
			{
				boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem activeItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				final int n = activity.playlist.size();

				// Checks for cancellation on each item, so the cancel in onStop ends the loop
				// early.
				for (int i = 0; i < n && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);

					if (item == null)
						continue;

					String uri = item.uri;

					boolean current = item.isSameAs(activeItem);

					if (activity.audioCacheService.hasItem(uri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);

						// A cached item keeps its flag only while caching is on and its file still
						// exists.
						if (cacheItem.cached)
						{
							boolean haveFile = keepCached && activity.isCachedFilePresent(cacheItem.fileName);

							if (!haveFile)
							{
								activity.audioCacheService.setItemFlag(uri, false);

								updatedUI = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean haveFile = keepCached && activity.isCachedFilePresent(cacheItem.fileName);

							if (haveFile)
							{
								activity.audioCacheService.setItemFlag(uri, true);
							}
							else
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

							updatedUI = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued items are handed to the download queue again when auto-download
						// is on, provided they are downloadable and not live streams.
						if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
							{
								activity.audioCacheService.enqueueDownload(item.uri);
							}
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!activePlaylist || !current))
						{
							activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

							updatedUI = true;
						}
					}

					// The player's current item takes its state from the player: STREAMING or
					// PLAYING while playing, PAUSED while paused; a stopped player leaves it
					// unchanged.
					if (activePlaylist && current)
					{
						if (activity.audioService.isPlaying())
						{
							CacheItem.CacheState cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

							activity.audioCacheService.setItemStatus(uri, cacheState);

							updatedUI = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

							updatedUI = true;
						}
					}
				}
			}
			else
			{
				// With no bound player only the cached flags and files are reconciled; play states
				// are left alone.
				final int n = activity.playlist.size();

				for (int i = 0; i < n && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);

					if (item == null)
						continue;

					String uri = item.uri;

					if (!activity.audioCacheService.hasItem(uri))
						continue;

					CacheItem cacheItem = activity.audioCacheService.getItem(uri);

					if (cacheItem.cached)
					{
						boolean haveFile = keepCached && activity.isCachedFilePresent(cacheItem.fileName);

						if (haveFile)
							continue;

						activity.audioCacheService.setItemFlag(uri, false);

						updatedUI = true;
					}
					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
					{
						boolean haveFile = keepCached && activity.isCachedFilePresent(cacheItem.fileName);

						if (haveFile)
						{
							activity.audioCacheService.setItemFlag(uri, true);
						}
						else
							activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

						updatedUI = true;
					}
				}
			}

			return updatedUI;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updatedUI = (Boolean)result;

			// A cancelled task or one that changed nothing leaves the list as it is.
			if (!isCancelled() && updatedUI && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Binds the player once per start; bindRequested also covers a bind already begun by
	 * playTrack. Then it binds the cache service, registers the three local receivers if they are
	 * not registered, and brings the controls up to date. onStop undoes each of these steps.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the player type preference on each start, so a change made elsewhere applies when
		// the activity returns.
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bound so that downloads go to the shared cache, where the player finds offline copies.
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The player receiver listens for state, title, position, track-change and error
		// broadcasts, which AudioServiceReceiver filters.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			// The manager receiver listens for loaded, not-loaded, saved, expanded and error
			// broadcasts.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateControls();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position, player state and current track whenever the activity leaves
		// the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to an expandable list: a manager status of EXPANDED starts a new expansion,
		// and SAVED reloads the file with the one-day maximum age of 86,400,000 ms.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio543598_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is retained across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy()
	{
		// Stops any running track-info lookup so it does not report into a destroyed activity, and
		// drops the service reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Moves the seek bar and time label from the player's position once a second, posting itself
	 * again while the player plays; when playback ends it stops reposting.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getPosition();
				String timeText;

				if (pos != -1)
				{
					seekBar.setProgress(pos);
					timeText = TimeFormatter.format(pos);
				}
				else
				{
					seekBar.setProgress(pos);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible, which makes a paused position
	 * blink; stopBlinkingAndShow ends this with the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect; bindRequested
	 * covers the gap between bindService and the connection, and both are reset in onStop so the
	 * next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service object is taken from the binder's serviceRef; the code below checks it
			// for null before use.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			updateControls();

			// A player already paused on this list resumes the time blinking as soon as the
			// activity binds.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();

				// A service holding a non-empty list matching this one has its list adopted, so
				// activity and service share one object; a non-matching list is left playing. A
				// service with no list, or an empty one, receives this activity's list.
				if (activePlaylist != null && activePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(activePlaylist))
					{
						// Use the service's equivalent playlist
						playlist = activePlaylist;

						// Reset active Playlist to starting offset 0 position
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(activePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);

					// Reset active Playlist to starting offset 0 position
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Autoplay is consumed here when the playlist was ready before the connection;
				// updatePlaylistView handles the opposite order.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The icons are refreshed from the current modes once the service can supply them.
			updateShuffleIcon(getShuffleMode());

			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Selects the shared cache file first, then merges this activity's own cache file into
			// it, so downloads land in the shared cache.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");

			audioCacheService.loadAndMerge("Audio543598_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheBinder = null;
		}
	};

	// Carries the current index and player state of the service's playlist over to a reloaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// With both a service and a new list, the new list gets the service's current track index
		// when the two describe the same list, plus the player state, and is then given to the
		// service. A service holding a different list keeps it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist other = audioService.getPlaylist();
			if (other != null)
			{
				Playlist.prepare();
				if (!other.isIdentical(playlist))
				{
					// Returning here also skips the setPlaylist below, so a different list that is
					// playing is left alone.
					if (!other.isSamePlaylist(newPlaylist))
						return;

					int index = other.getCurrentIndex();

					// If the service list's index is unset or points at another item than the
					// player's current one, the index is looked up in the new list, first by item
					// and then by uri. For example a current item found at position 2 gives index
					// 2.
					if (index == -1 || !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newPlaylist.indexOf(audioItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							index = -1;
					}

					// An index not found in the new list, or otherwise invalid, leaves the new
					// list's own current index as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both take the manager's static list,
	 * apply the saved modes, sync it with the service and redraw; NOT_LOADED starts an expansion;
	 * ERROR with ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old list before it is replaced: true when the service has
				// no list or holds one matching the old list.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio543598_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Fix up index into new replacement Playlist
					syncWithServicePlaylist(playlist);

					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded list back to the json file through the manager, with the
					// modes just applied.
					savePlaylist();

					if (samePlaylist)
					{
						// A service that had no list or the same list gets the new object, so its
						// playback follows the refreshed list.
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}

					updateControls();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio543598_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Fix up index into new replacement Playlist
					syncWithServicePlaylist(playlist);

					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}
				}

				// Runs whether or not the manager returned a list, so the animation ends in both
				// cases.
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String description = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
				if (description != null)
				{
					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(description);
					switch (playlistStatus)
					{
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
	 * Asks the manager to read the saved json file, passing maxAge in milliseconds; the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543598.PlaylistManager.action.LOAD", null, this, Audio543598_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543598_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * The adapter is created once, with this activity as context and as both listeners, and later
	 * only has its list replaced. The saved scroll position is then restored and any autoplay
	 * request is settled.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio543598));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist activeList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(activeList);

				// Autoplay starts only when the service is stopped or paused on another list, so a
				// paused track of this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				// autoPlayTrack is consumed whether or not the track started, so it does not start
				// later.
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				Playlist activeList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(activeList);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			// Both autoplay requests are cleared once a list and a service are present, whatever
			// the player state was.
			pendingAutoPlay = false;
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row; -1, meaning none is fully visible, is stored as
			// 0.
			int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPos == -1)
				listPos = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPos);

					if (playlist != null)
					{
						// The player state name and current index are saved together with the
						// scroll row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		// Scrolls back to the saved row, or to the top when nothing is saved.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable list is written out on stop unless the manager is saving or expanding it.
		if (playlistExpandable && !Audio543598_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling makes CacheSyncTask stop its loop and skip the redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// bindRequested is reset along with serviceBound so the next onStart binds again.
			bindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped; setTrackTitle and updateControls look them up again.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * True when a service object exists, this activity has a list, and isSamePlaylist matches it
	 * with the service's list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Reuses one Toast so quick repeated mode taps replace its text rather than queueing several
	 * messages.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the track-info state and the refresh flags under the keys onCreate reads back.
		super.onSaveInstanceState(outState);

		// Save instance properties to restore after recreation

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastInvalidHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open dialog's ScrollView and restored by
		// onPrepareDialog after recreation.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The task that reconciles cache states; onStop cancels it and clears the reference.
	 */
	private CacheSyncTask cacheSyncTask;

}
