/*
 * Playlist screen for a fixed set of audio tracks. It binds to AudioService and AudioCacheService
 * in onStart, unbinds in onStop, and keeps three local broadcast receivers registered for the same
 * span, while playback, download and playlist requests go out as start intents. The list is built
 * from resource arrays or, when expandable, obtained from the playlist manager service, whose
 * broadcasts hand it back through a static slot before it is attached to the player service. Track
 * info uses a spinner dialog whose preparation starts a lookup; the lookup's callbacks fill fields
 * that the info dialog then renders. Repeat and shuffle modes are kept in shared preferences,
 * which take precedence over the list and the service.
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
import android.content.res.Resources;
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
 * Playlist screen that drives AudioService through start commands and follows it through local
 * broadcasts. Downloads go to AudioCacheService, and playlist loading and saving go to the
 * playlist manager service.
 */
public class Audio543593 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean sFirstRun = true;
  /**
   * Static, so every instance of this activity consults the same gate.
   */
  private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

  /**
   * Null until the service connects and again after onDestroy, so every caller checks it before
   * use.
   */
  private AudioService audioService;
  /**
   * serviceBound is set on connect and cleared on disconnect or in onStop. serviceBinding marks a
   * bind request in flight, so onStart does not issue a second one.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  @SuppressWarnings("unused")
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * When this is null, download and delete requests fall back to start intents sent to
   * AudioCacheService.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Cancelled and cleared in onStop so its background pass does not outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * The view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;
  /**
   * These values are what dialog 2 displays. The lookup callbacks or showTrackInfo fill them,
   * onSaveInstanceState saves them and onCreate restores them, so the dialog can be rebuilt after
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoDescription;
  String trackInfoShoutcast;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  /**
   * Passed to LabelResolver.getLabel when no share text can be built from an item or from the
   * service.
   */
  int selectedIndex = -1;
  /**
   * The item whose info the spinner dialog is fetching. It is set before showDialog(3), read in
   * onPrepareDialog, and cleared when the lookup ends or fails, when the spinner is cancelled, or
   * when the activity is destroyed.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup, kept so the spinner's cancel listener and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Holds the uri of the last item whose asset info could not be opened. isNewHtml treats that uri
   * as not new, and the value survives recreation.
   */
  volatile String lastBad7Html;
  /**
   * True while dialog 2 should display. Its OK and cancel listeners clear it, and onPrepareDialog
   * fills the view only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * When true, track 0 is played once both the list and the service are ready; the flag is then
   * cleared so this happens once.
   */
  private boolean autoPlayFirst;
  /**
   * -1 means no track was requested. It is cleared once used, whether on connect or in
   * refreshList.
   */
  private int autoPlayTrack = -1;
  /**
   * Whether the track arrays need expansion through the playlist manager. It decides between
   * loading through the manager and building the list locally, and whether onRestart reloads and
   * onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * The list shown in the recycler view. It may be replaced by the instance the service already
   * holds, or by one the playlist manager delivers.
   */
  private Playlist playlist;
  /**
   * The last text given to setTrackTitle. It is saved across recreation and compared with the
   * no-track placeholder to decide whether a title may be overwritten.
   */
  private String statusText;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private PendingAction pendingAction;
  /**
   * The refresh menu item. It is null until onCreateOptionsMenu finds it, and stays null when the
   * list is not expandable.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
   * start it.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It is set for expandable lists and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  private boolean retained;
  /**
   * 1 is ringtone, 2 notification and 3 alarm; -1 means nothing is pending. The value survives the
   * round trip through the write-settings screen and the permission dialog.
   */
  private int pendingPermissionRequest = -1;
  /**
   * The playlist row that the pending sound request applies to, or -1 when nothing is pending.
   */
  private int pendingTrackIndex = -1;
  private Toast toast = null;
  /**
   * ARGB white with alpha 0xDF, which is 223 of 255 or about 87% opacity.
   */
  private int iconColor = 0xDFFFFFFF;
  /**
   * Tint for shuffle and repeat in their off states. applyColors derives it from iconColor each
   * time it runs.
   */
  private int indicatorColor = 0xDFFFFFFF;

  /**
   * These flags decide which context menu entries and actions appear. onContextItemSelected checks
   * them again before acting.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  /**
   * Flipped on each blink tick, so the current time alternates between shown and hidden while
   * paused.
   */
  private boolean blinkVisible = false;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Created with the activity on the main thread, so runnables posted to it run there.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  private int controlsBackground;

  /**
   * Binding hands the service our playlist if it has none. If it already holds an equal list, this
   * screen adopts the service's instance so both share one current index and one player state.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)  {
      // serviceBound is set before the controls refresh, so updateControls and isPlaylistActive
      // already see the connected service.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updateControls();
      // The blink is resumed when we reconnect to a service that is paused on this list.
      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // The service is empty, so it takes our list without auto-resuming an earlier position.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(serviceList)) {
          playlist = serviceList;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          // The adapter must be pointed at the adopted instance too, or the rows would keep
          // drawing the old list.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
        // Autoplay runs only after the lists are aligned. An explicit track index takes precedence
        // over playing the first track, and both flags are cleared so it happens once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // The icons are refreshed from the current modes whether or not a playlist exists yet.
      Playlist.ShuffleMode shuffleMode = shuffleMode();
      updateShuffleIcon(shuffleMode);
      Playlist.RepeatMode repeatMode = repeatMode();
      updateRepeatIcon(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // audioService itself is not cleared here; only onDestroy sets it to null.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)  {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // The cache service is pointed at the shared cache file first, and then merges this screen's
      // own cache file into it.
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMerge("Audio543593_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // Any pending cache action is dropped once the cache service is gone.
      pendingAction = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView == null) {
        return;
      }
      // Visibility is set from the flag and then the flag is flipped, so consecutive ticks
      // alternate.
      currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
      blinkVisible = !blinkVisible;
    }
  });

  /**
   * Reschedules itself every 1000 ms only while the service is playing, so the loop ends when
   * playback stops. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      // onStop clears seekBar, which also ends the loop.
      if (seekBar == null) {
        return;
      }

      // The position is passed to the bar as reported, including -1; only the label is replaced
      // for that value.
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      }
      else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Applies a background to the controls bar and then the icon tints. The background is remembered
   * in controlsBackground even when the layout cannot be found.
   */
  @Override
  protected final void applyColors(int backgroundColor, int controlsColors) {
    // -1 keeps the current controls background.
    if (backgroundColor != -1) {
      controlsBackground = backgroundColor;
      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(controlsBackground);
      }
    }
    applyColors(controlsColors);
  }

  /**
   * Builds a row's context menu. Each entry stores the row index as its item id and the action as
   * its group id, which onContextItemSelected decodes. Track info is offered only when the item
   * exists, and ringtone also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }

    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (showRingtoneMenu && hasTelephony()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }

    if (showNotificationMenu) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }

    if (showAlarmMenu) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (showShareMenu) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Plays the tapped row through playTrack and records a Play analytics event.
   */
  @Override
  public final void onItemClick(int index) {
    // A negative index is not a row.
    if (index < 0) {
      return;
    }

    playTrack(index);

    eventName();
    getString(R.string.Audio543593_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio543593");
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  public final String[] getActivityClasses() {
    final Resources res = getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio543593_activity_title);
  }

  /**
   * Asks the shared static gate, with the key "none", whether ads may show.
   */
  @Override
  protected final boolean shouldShowAds() {
    boolean willShow = adGate.isAllowed(this, "none");
    return willShow;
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

  /**
   * Request code 50 is the system write-settings screen opened by requestWriteSettingsPermission.
   * If the permission is now granted, the pending action continues with the storage permission
   * step; otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          // Both values must still be set. They are -1 if the request was cleared while the
          // settings screen was open.
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
          }
        }
        else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    // The superclass sees every result, including code 50 after it has been handled here.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the controls bar buttons by view id. Play, pause and stop need a bound service;
   * prev and next fall back to moving the local cursor.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();

    // The service gets this list before PLAY so the track index refers to it. Without a current
    // item, track 0 is used.
    if (id == R.id.play) {
      if (audioService == null) {
        return;
      }

      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      // Player type 0 is sent with every play command this class builds.
      intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
      startService(intent);

      eventName();
      getString(R.string.Audio543593_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio543593");
    }
    else if (id == R.id.pause) {
      if (audioService == null) {
        return;
      }

      // Pause and stop go straight to the service as start commands, whichever list it is playing.
      Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
    }
    else if (id == R.id.stop) {
      if (audioService == null) {
        return;
      }

      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }
    else if (id == R.id.prev) {
      // When the service is not on this list, only the local cursor moves, and nothing plays.
      if (isPlaylistActive()) {
        // When the service plays this list it moves to the neighbouring track itself, so the local
        // list is left for it to update.
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlaylistActive()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = shuffleMode();
      // Any mode other than SEQUENTIAL counts as on, so this button switches it off.
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF, then one track, then all tracks, then back to OFF.
      Playlist.RepeatMode repeatMode = repeatMode();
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
    }
  }

  /**
   * Runs a context menu action. The item id is the row index and the group id the action. An item
   * id of -1 goes straight to the superclass, as does any unknown group.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    // Groups 1–4 and 6 are the ones added by onCreateItemContextMenu. Every group carries the
    // track index as its item id.
    int id = item.getGroupId();
    switch (id) {
      // Setting a sound needs write-settings access first (API 23 and up), then storage access.
      // The write-settings path resumes in onActivityResult.
      case 1: { // Set as ringtone
        // The show flag is rechecked, so a disabled action does nothing even if its item is
        // selected.
        if (!showRingtoneMenu) {
          break;
        }
        if (canWriteSettings()) {
          requestStoragePermission(1, index);
        }
        else {
          requestWriteSettingsPermission(1, index);
        }
        break;
      }
      case 2: { // Set as notification sound
        if (!showNotificationMenu) {
          break;
        }
        if (canWriteSettings()) {
          requestStoragePermission(2, index);
        }
        else {
          requestWriteSettingsPermission(2, index);
        }
        break;
      }
      case 3: { // Set as alarm sound
        if (!showAlarmMenu) {
          break;
        }
        if (canWriteSettings()) {
          requestStoragePermission(3, index);
        }
        else {
          requestWriteSettingsPermission(3, index);
        }
        break;
      }
      case 4: { // Share
        if (!showShareMenu) {
          break;
        }
        Intent intent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            String text = describeItem(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, LabelResolver.getLabel(this, selectedIndex));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
        break;
      }
      case 6: { // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            // The item is stored before showDialog(3) because onPrepareDialog reads it to start
            // the lookup.
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      }
      // Download-and-play hands the cache service a PendingIntent that starts AudioService at this
      // index once the file is ready. That intent carries the playlist id, the manager prefix and
      // a second PendingIntent that reloads the saved playlist file.
      case 11: { // Download and play
        if (playlist == null) {
          break;
        }
        AudioItem audioItem = playlist.getItem(index);
        // Nothing is downloaded for items that are not downloadable or are live streams.
        if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
          break;
        }
        // This id becomes the play PendingIntent's request code, and the load intent below draws
        // its own.
        int requestCode = IdGenerator.next();
        Playlist playlist2 = playlist;
        String title = audioItem.title;

        // Built from constants and AudioService.class, so it can be created without a bound
        // service.
        Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
        if (playlist2 != null) {
          playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", playlist2.id);
        }
        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543593_PlaylistManager.getPrefix());
        // The title extra is added only when the title is non-empty.
        if (title != null && !title.isEmpty()) {
          playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
        }

        Intent loadIntent = Audio543593_PlaylistManager.createLoadIntent(this, "Audio543593_playlist.json");
        // Each PendingIntent gets a fresh request code from IdGenerator. Intents that differ only
        // in extras then do not collapse into one existing PendingIntent.
        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        // A null PendingIntent aborts the request with a toast before anything is downloaded.
        if (playPendingIntent == null) {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          break;
        }

        // A bound cache service is called directly. Otherwise the same request is sent as a
        // DOWNLOAD start command with AUTOPLAY set.
        if (cacheService != null) {
          cacheService.download(audioItem.uri, false, true, playPendingIntent);
        }
        else {
          // The application context is used so the command does not hold a reference to this
          // activity.
          Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
          intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
          intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playPendingIntent);
          startService(intent);
        }

        eventName();
        getString(R.string.Audio543593_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543593");
        break;
      }
      case 12: { // Download
        if (playlist == null) {
          break;
        }
        AudioItem item2 = playlist.getItem(index);
        // Same eligibility rule as download-and-play, but the download is only queued and AUTOPLAY
        // is false.
        if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
          break;
        }
        if (cacheService != null) {
          // The bound path only queues the uri, matching the AUTOPLAY false extra of the fallback
          // below.
          cacheService.enqueueDownload(item2.uri);
        }
        else {
          Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", item2.uri);
          intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      }
      case 13: { // Cancel download
        // Cancelling needs a bound cache service; without one the choice does nothing.
        if (playlist == null || cacheService == null) {
          break;
        }
        AudioItem item2 = playlist.getItem(index);
        if (item2 == null) {
          break;
        }
        // Cancellation is keyed by the item's uri, as are download and delete.
        cacheService.cancelDownload(item2.uri);
        break;
      }
      // Groups 14 and 15 both play the row.
      case 14:
      case 15: { // Play
        playTrack(index);

        eventName();
        getString(R.string.Audio543593_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543593");
        break;
      }
      case 16: { // Pause if current
        // Pause is sent only when this list is the service's list and the chosen row is its
        // current track.
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(index)) {
              // These pause and stop entries differ from the controls bar buttons, which send the
              // command without checking the list or the row.
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      }
      case 17: { // Stop if current
        // Stop follows the same rule as pause: this list must be the service's list and the row
        // its current track.
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      }
      // Resetting the current track seeks the service to 0 and sets the cached size to 0. A track
      // that is not current only has its cached size reset, and only when the cache service is
      // bound.
      case 18: { // Reset position
        if (audioService == null || playlist == null) {
          break;
        }
        boolean changed = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              // The cached size is keyed by the row's uri, and it is reset only when the cache
              // service is bound.
              cacheService.setItemSize(playlist.getItemUri(index), 0);
            }
            changed = true;
          }
        }
        else if (cacheService != null) {
          cacheService.setItemSize(playlist.getItemUri(index), 0);
          changed = true;
        }
        // Rows are redrawn only when something was actually reset.
        if (changed) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case 19: { // Delete
        if (playlist == null) {
          break;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) {
          break;
        }
        if (cacheService != null) {
          cacheService.deleteItem(audioItem.uri);
        }
        else {
          Intent intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
          startService(intent);
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    // Every handled group returns true, even when its checks made it do nothing.
    return true;
  }

  /**
   * The controls ViewStub must be inflated before the buttons are looked up, because they live in
   * the inflated layout.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The manager is fetched first because onStart uses it to register the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio543593_activity_title);

    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
      controlsStub.setInflatedId(-1);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only if not already cached, then wired to this activity's onClick.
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
    ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    // Fixed size tells the recycler that adapter changes do not alter its own size, so it can skip
    // re-measuring itself.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean havePlaylist = false;
    // If the activity is recreated while track info is showing or being fetched, havePlaylist is
    // set. The playlist load below is then asked for a maximum age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      havePlaylist = showingTrackInfo;
      lastBad7Html = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) havePlaylist = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // setTrackTitle finds the title view itself, so the restored text can be applied this early.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // Only a fresh launch reads the AutoPlayTrack extra, so recreating the activity does not
      // play the track again.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // When the playlist manager is idle, the list is either loaded through the manager (expandable
    // case) or built here from the resource arrays. When the manager is busy, its broadcast
    // delivers the list later.
    if (!Audio543593_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio543593_track_types, R.array.Audio543593_track_files);

      if (playlistExpandable) {
        // Expandable lists get the refresh menu action.
        needRefreshAction = true;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        long maxAge = 24 * 60 * 60 * 1000;
        if (showingTrackInfo || havePlaylist) maxAge = 0;
        // The outcome is handled by PlaylistManagerReceiver, which onStart registers.
        startPlaylistLoad(maxAge);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same name is used in expandPlaylist, so both ways of building the list label it
        // identically.
        expander.key = "Audio543593/playlist_104";
        // addTracks returns the expander that holds the tracks, so its result replaces the local
        // variable.
        expander = expander.addTracks(this, R.array.Audio543593_track_files,
          R.array.Audio543593_track_titles,
          R.array.Audio543593_track_descriptions,
          R.array.Audio543593_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        // Recording the owner class lets the list be tied to this screen.
        expander.ownerClassName = getClass().getName();

        // The list is built synchronously here, so refreshList can show it at once.
        playlist = expander.build();
        refreshList();
      }
    }
    else {
      // A recreated activity keeps the values restored from its saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio543593_track_types, R.array.Audio543593_track_files);
        // Without saved state, the flags are computed fresh; the list itself will come from the
        // manager's broadcast.
        needRefreshAction = playlistExpandable;
      }

      if (Audio543593_PlaylistManager.isExpanding(this)) {
        // A running expansion shows the refresh spinner, which is deferred until the menu exists.
        startRefreshProgress();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    if (disp != null) {
      displayRotation = disp.getRotation();
    }

    // -1 asks applyColors to take the color from the toolbar theme.
    applyColors(-1);
  }

  /**
   * Creates dialog 2, the track info alert whose view is kept in trackInfoView, and dialog 3, the
   * indeterminate progress spinner. Both are filled or started later in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {

    switch (id) {
      case 2: { // Track info
        trackInfoView = LayoutInflater.from(Audio543593.this).inflate(
          R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio543593.this);
        return builder.setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Both ways of closing clear the flag, so a later save or recreation does not bring
              // the dialog back.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      }
      case 3: { // Getting track info
        ProgressDialog spinner = new ProgressDialog(Audio543593.this);
        spinner.setMessage(getString(R.string.getting_track_info));
        spinner.setIndeterminate(true);
        spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // State is cleared only when a lookup task exists.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              pendingTrackInfoItem = null;
              // removeDialog discards the managed spinner, so the next showDialog(3) builds a new
              // one through onCreateDialog.
              removeDialog(3);
            }
          }
        });
        return spinner;
      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * Inflates the options menu and shapes it. The share item is pinned to the action bar or
   * removed, and the refresh item is kept only for expandable lists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh action exists only for expandable playlists. A progress start requested before
    // the menu was built is applied here.
    if (needRefreshAction) {
      // refreshItem is set here, so a spinner requested earlier can now be shown.
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      // For a fixed list, both the reference and the menu entry are dropped, so
      // startRefreshProgress only records its request.
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy() {
    // The lookup is cancelled so its callback does not act on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // The pending item and service reference are dropped, so nothing in this instance uses them
    // after destruction.
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. handled decides whether the superclass also sees the item; the
   * shuffle entries leave it false, so they are passed on after taking effect.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // This entry always reports that there is no current track.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // Without a playlist, the repeat entries do nothing and the item falls through to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      // The scroll position is saved before expanding, so refreshList can return to it afterwards.
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();

        eventName();
        getString(R.string.Audio543593_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio543593");
        // The refresh is logged twice, once with this screen's label and once with none.
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      }
      // The service's now-playing text is preferred, with the uri appended for remote items.
      // Without it the playlist's current item is used, and the app name is the last fallback.
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          // The no-track placeholder is never shared as if it were a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // The list's current row is used when the service is missing or not prepared.
          shareText = describeItem(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, LabelResolver.getLabel(this, selectedIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      // Stop is sent whenever the service is bound, whichever list it plays.
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving on pause keeps the scroll position even if the process is later killed.
    saveListPosition();

    // retained is set only in onRetainCustomNonConfigurationInstance and cleared on every pause.
    retained = false;
  }

  /**
   * Fills or starts the managed dialogs each time they are shown. Dialog 2 gets the current field
   * values, and dialog 3 launches the lookup for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: { // Track info
        // The dialog view is reused between tracks. Every section is shown or hidden each time, so
        // fields from the previous track cannot linger.
        if (showingTrackInfo && trackInfoView != null) {
          TextView title = trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            // A null or empty title shows the no-title string instead.
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          // Each section is visible only when its value is non-empty. Heading, divider line and
          // text are switched together.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artist != null) artist.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView album = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (album != null) album.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView year = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (year != null) year.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcast != null) {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcast != null) shoutcast.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView description = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the description text has been laid out.
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    // The saved offset restores the position after recreation, while every new
                    // lookup sets it to 0.
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (description != null) description.setVisibility(View.GONE);
          }
        }
        break;
      }
      // The lookup is started here rather than in onCreateDialog. Every showDialog(3) therefore
      // launches a fresh task for pendingTrackInfoItem.
      case 3: { // Getting track info
        // The item is copied to a final local because the lookup callbacks and posted runnables
        // capture it.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A live stream whose uri matches lastBad7Html is not fetched again. It goes straight
            // to the dialog with an empty result.
            if (!isNewHtml(item.uri)) {
              // showTrackInfo posts its work, so dialog 3 is removed only after this preparation
              // returns.
              showTrackInfo(item, TrackMetadata2.empty());
              break;
            }
            pendingTrackInfoItem = item;
            StreamInfoTask2 fetcher = new StreamInfoTask2(new Audio543593TrackDownloadListener(this, item));
            // Stored so the spinner's cancel listener and onDestroy can stop it.
            trackInfoTask = fetcher;
            fetcher.execute(new String[]{item.uri});
          }
          else { // Not a live stream
            pendingTrackInfoItem = item;
            MetadataCallback callback = new Audio543593TrackMetadataCallback(this, item);
            // Asset items are read through a file descriptor; every other non-stream item is
            // looked up by its uri.
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String pathForFda = item.uri;
                // The asset path is prefixed with the playlist folder when one is set. For
                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                String pathToPlay = playlist != null ? playlist.folder : null;
                if (pathToPlay != null && !"".equals(pathToPlay)) {
                  pathForFda = pathToPlay + "/" + pathForFda;
                }
                // openFd throws an IOException when the path is missing from the assets or cannot
                // be opened as a descriptor, for example when the asset is stored compressed.
                AssetFileDescriptor afd = getAssets().openFd(pathForFda);
                task.execute(new AssetFileDescriptor[]{afd});
                // Leaving the case on success skips the failure handling below, which runs only
                // after an IOException.
                break;
              } catch (IOException ex) {
                ex.printStackTrace();
              }
              // Both are cleared here, so after the failure nothing is left to cancel or save.
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              // The dismissal is posted, so it runs only after the current showDialog call has
              // returned.
              if (handler != null) {
                handler.post(new Audio543593ErrorTrackInfoTask(this, item));
              }
              break;
            }
            else {
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // With no item to look up, the spinner is dismissed and a toast shown on the next pass of
          // the main loop.
          if (handler != null) {
            handler.post(new UnableToGetInfoTask(this));
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      }
    }
  }

  /**
   * Each time the menu opens, checks the shuffle and repeat submenu entries that match the current
   * modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu subMenu = shuffle.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = shuffleMode();
        if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
          MenuItem item = subMenu.findItem(R.id.shuffle_mode_on);
          if (item != null) {
            item.setChecked(true);
          }
        } else {
          MenuItem item = subMenu.findItem(R.id.shuffle_mode_off);
          if (item != null) {
            item.setChecked(true);
          }
        }
      }
    }

    MenuItem mode = menu.findItem(R.id.repeat_mode);
    if (mode != null) {
      SubMenu subMenu = mode.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = repeatMode();
        // repeat_mode_off is used if the switch matches no mode.
        int repeatModeId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            repeatModeId = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
        }
        MenuItem item = subMenu.findItem(repeatModeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1–3 mirror the pending request kinds. The pending request is cleared afterwards
   * in every branch, including the default one.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: { // Ringtone
        // An empty grant array, which the system delivers when the request is interrupted, counts
        // as denied.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // pendingTrackIndex was stored by requestStoragePermission before the request was made.
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: { // Notification sound
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: { // Alarm Sound
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists reload on restart. An expanded status re-expands the list, while a
    // saved status loads the file with a one-day maximum age.
    if (!playlistExpandable) {
      return;
    }

    // The early return above means AdManager.reset runs only for expandable lists.
    AdManager.reset();
    // Statuses other than EXPANDED and SAVED reload nothing.
    PlaylistStatus status = Audio543593_PlaylistManager.readStatus(this);
    if (status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    }
    else if (status == PlaylistStatus.SAVED) {
      long maxAge = 24 * 60 * 60 * 1000;
      startPlaylistLoad(maxAge);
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
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A pending lookup is saved so the recreated activity knows a playlist was in use.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    // Saved even when null, so the restored value matches exactly.
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the dialog is showing. Otherwise the key is absent
    // and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    // The info fields are saved unconditionally, so a showing or pending dialog can be rebuilt.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding blocks a second bind while one is in flight, before onServiceConnected
    // arrives. Both flags are cleared only in onStop when bound.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then aligns the
      // lists and refreshes the controls.
      Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Bound so that downloads go to the shared cache, where the player finds offline copies.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered in onStart and removed in onStop, so broadcasts are handled only
    // while the screen is visible. The null checks prevent registering twice.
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Controls are refreshed before the service has connected, so at first they show the idle
    // state.
    updateControls();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable list is saved on stop unless a save is already running. Dropping the cached
    // views here makes the next updateControls look them up again.
    if (playlistExpandable && !Audio543593_PlaylistManager.isSavingOrExpanding(this)) {
      persistPlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // If the bind has not completed yet, neither flag changes here.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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
    if (blinkTimer != null) {
      // The blink stops and the time is left visible, so the screen does not return with a hidden
      // label.
      blinkTimer.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The seek bar is looked up again on every call because onStop clears it. An inactive or missing
   * service resets every control to its idle state.
   */
  private void updateControls() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // isPlaylistActive also checks audioService, so this branch covers both a missing service and
    // a service playing another list.
    if (audioService == null || !isPlaylistActive()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      resetBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);

    // Before preparation no duration is known, so only the progress is reset and the bar's maximum
    // stays as before.
    if (!audioService.isPrepared()) {
      seekBar.setProgress(0);
    }
    else {
      // The bar's range is the track duration, in the same units that getPosition reports.
      seekBar.setMax(audioService.getDuration());

      // The title is overwritten only when no view is cached, nothing was recorded, or the
      // placeholder is showing. Text already set from a broadcast, such as an error message, stays
      // otherwise.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        String title = audioService.getNowPlayingText();
        setTrackTitle(title);
      }

      String timePosition = "0:00";
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        timePosition = TimeFormatter.format(position);
        setCurrentTime(timePosition);
      }
      else {
        seekBar.setProgress(0);
        setCurrentTime(timePosition);
      }

      // A duration of -1 is shown as 0:00, like the position above.
      int duration = audioService.getDuration();
      String timeLength = "0:00";
      if (duration != -1) {
        timeLength = TimeFormatter.format(duration);
        setTotalTime(timeLength);
      }
      else {
        setTotalTime(timeLength);
      }

      // Starts the once-per-second progress loop in progressUpdater.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }

    // Each call installs a fresh listener, replacing the previous one.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek. Progress set from code is ignored here.
        if (!fromUser) {
          return;
        }

        if (audioService == null) {
          return;
        }

        // The service seeks only when it is playing this list. The time label still follows the
        // thumb.
        if (isPlaylistActive()) {
          audioService.seekTo(progress);
        }

        // The label follows the thumb on every user drag, even when no seek is sent.
        String timeLeft = TimeFormatter.format(progress);
        setCurrentTime(timeLeft);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // This point is reached only for the active list, so the buttons follow the service's playing
    // state.
    updatePlayButtons(audioService.isPlaying());
  }

  /**
   * -1 means derive the icon color from the toolbar theme's foreground. If that theme attribute is
   * missing, iconColor keeps its previous value. The dimmed indicatorColor marks the off state of
   * shuffle and repeat.
   */
  private void applyColors(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        iconColor = color;
      }
    }
    else {
      iconColor = color;
    }

    // indicatorColor starts as iconColor and is replaced by the theme's secondary color when a
    // toolbar theme exists.
    indicatorColor = iconColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
    }

    // Play, pause, prev, next and the title and time texts take iconColor. Shuffle and repeat take
    // indicatorColor here and are retinted by their update methods when the mode changes.
    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(iconColor);
    }
    TextView timeCurrent = findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(iconColor);
    }
    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(iconColor);
    }
  }

  /**
   * The pending request and index are stored before anything else, because every later outcome
   * reads them. These include the rationale dialog, the permission result and onActivityResult.
   * When the permission is already held, the action runs at once.
   */
  private void requestStoragePermission(int requestCode, int index) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The positive button requests the permission using the stored request code. Any other
            // button, or cancelling, clears the pending action.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored request code is reused, so onRequestPermissionsResult maps it back to
                // the sound type.
                ActivityCompat.requestPermissions(Audio543593.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                break;
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, listener, oc);
      }
      else {
        // Without a rationale, the system request is made directly with the same code.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

      }
    }
    else {
      // Request codes 1, 2 and 3 map to ringtone, notification and alarm.
      switch (requestCode) {
        case 1: { // Ringtone
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: { // Notification
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: { // Alarm
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Opens the system write-settings screen for this package. Its result comes back in
   * onActivityResult under request code 50.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    // The pending values are stored before the explanation dialog, so onActivityResult can
    // continue when the settings screen returns.
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri makes the system screen open on this app's own entry.
            intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
            startActivityForResult(intent, 50);
            break;
          }
          default:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, listener, oc);
  }

  /**
   * Builds an OK and Cancel dialog. Both buttons go to the same listener, which tells them apart
   * by the button constant, and dismissing with back calls the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * A single Toast is reused, so rapid mode changes replace the text instead of queueing toasts.
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        // The toast is created once with empty text; later calls only change its text and show it
        // again.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * statusText is recorded even when the view cannot be found, so it is saved and restored with
   * the instance state.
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

  /**
   * Finds and caches the current time view on first use. A missing view is ignored.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Finds and caches the total time view on first use. A missing view is ignored.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Playing state is shown only for this screen's own list. Exactly one of play and pause is
   * visible.
   */
  private void updatePlayButtons(boolean playing) {
    playing = (playing && isPlaylistActive());

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stops the blink and forces the label visible, so it never stays hidden halfway through a
   * blink.
   */
  private void resetBlink() {
    if (blinkTimer == null || currentTimeView == null) {
      return;
    }

    blinkTimer.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  private static boolean storageMountedCheck() {
    // True only when external storage is mounted with read and write access.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * The checks run in this order: external storage mounted, playlist present, index valid, not a
   * live stream, and telephony present for ringtones. Each failure shows a toast and stops.
   */
  private void setAsSound(int index, int soundType) {
    if (!storageMountedCheck()) {
      // Each failure message names the sound type through soundTypeLabel, which accepts only the
      // three RingtoneManager types.
      String message = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(index)) {
      item = playlist.getItem(index);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      String message = getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // The playlist folder is sent along with the item so the service can resolve asset paths.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  /**
   * The local current index is set before anything else, so the list reflects the choice even if
   * the service is missing. The item is looked up through the adapter, and an index the adapter
   * cannot resolve does nothing.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter, not the playlist, resolves the index, so the row must exist in what the adapter
    // shows.
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item == null) return;
    if (audioService == null) return;

    // startIndex 0 and autoplay off are set alongside the list, as everywhere this class hands the
    // service a list.
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoPlay(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
    startService(intent);
    // Clearing the cached view makes the next updateControls take its trackTitleView == null
    // branch. That branch overwrites the title with the service's now-playing text for the new
    // track.
    trackTitleView = null;

    // If the service was never bound, the same play intent is used to bind. onServiceConnected
    // then refreshes the controls; otherwise they are refreshed directly.
    if (!serviceBound) {
      serviceBinding = true;
      // The play intent names the same service class, so it can also serve as the bind intent.
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      updateControls();
    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String eventName() {
    String type = "Audio";
    return type.toLowerCase() + "_event";
  }

  /**
   * The list is handed to the manager through its static pending slot before the service starts.
   * The resource ids let the manager expand from the same arrays, and the result is saved after
   * expanding.
   */
  private void expandPlaylist() {
    // The application context keeps the command from referencing this activity.
    Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543593_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio543593/playlist_104";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = shuffleMode();
    expander.repeatMode = repeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist pl = expander.build();

    // The manager reads the list from this static slot when it handles the command.
    Audio543593_PlaylistManager.setCurrentPlaylist(pl);

    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543593_track_files);
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543593_track_titles);
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543593_track_descriptions);
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543593_track_types);
    // The manager saves the expanded list to this file, the same file startPlaylistLoad and
    // persistPlaylist use.
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543593_playlist.json");
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
    startRefreshProgress();
  }

  /**
   * The mode goes to the service, the local list, the icon and the REPEAT_MODE preference. commit
   * writes synchronously, and a null message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = prefs();
    SharedPreferences.Editor editor;
    if (prefs != null && (editor = prefs.edit()) != null) {
      // Stored by constant name, which storedRepeatMode turns back into a mode with valueOf.
      editor.putString("REPEAT_MODE", repeatMode.name());
      editor.commit();
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF and unknown modes use the plain repeat drawable in indicatorColor. ONE_TRACK uses the
   * repeat-one drawable and ALL_TRACKS the plain one, both in iconColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat == null) {
      return;
    }
    switch (repeatMode) {
      case OFF:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * The stored preference always wins. storedRepeatMode falls back to OFF when the key is absent,
   * so the playlist and service fallbacks below are reached only when prefs() returns null.
   */
  private Playlist.RepeatMode repeatMode() {
    Playlist.RepeatMode repeatMode = storedRepeatMode();
    if (repeatMode != null) {
      return repeatMode;
    }

    if (playlist != null) {
      repeatMode = playlist.repeatMode;
    }
    else if (audioService != null) {
      repeatMode = audioService.getRepeatMode();
    }
    else {
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Returns null only when prefs() does; a missing key yields OFF.
   */
  private Playlist.RepeatMode storedRepeatMode() {
    SharedPreferences prefs = prefs();
    if (prefs == null) {
      return null;
    }
    // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
    // name.
    Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    return mode;
  }

  /**
   * The mode is applied to the local list, then to the service's list, then to the icon. It is
   * also persisted under PLAYLIST_MODE so shuffleMode() returns it from then on.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Switching to SHUFFLE reshuffles the list immediately; switching back to SEQUENTIAL leaves
      // the current order in place.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service list is shuffled only when its order differs from ours. When both fields
        // refer to one shared instance, playlist.shuffle() above already reordered it, and a
        // second shuffle would scramble it again.
        boolean alreadyShuffled = playlist != null ? serviceList.hasSameOrder(playlist) : false;
        if (!alreadyShuffled) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = prefs();
    SharedPreferences.Editor editor;
    if (prefs != null && (editor = prefs.edit()) != null) {
      // Stored by constant name under PLAYLIST_MODE, read back by storedShuffleMode.
      editor.putString("PLAYLIST_MODE", shuffleMode.name());
      editor.commit();
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL and unknown modes show the shuffle drawable in indicatorColor. SHUFFLE only retints
   * the existing drawable in iconColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle == null) {
      return;
    }

    // SHUFFLE keeps the current drawable and only changes its tint.
    switch (shuffleMode) {
      case SEQUENTIAL:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Same precedence as repeatMode(): the preference first, then the local list, then the service,
   * then SEQUENTIAL.
   */
  private Playlist.ShuffleMode shuffleMode() {
    Playlist.ShuffleMode mode = storedShuffleMode();
    if (mode != null) {
      return mode;
    }

    if (playlist != null) {
      mode = playlist.shuffleMode;
    }
    else if (audioService != null) {
      mode = audioService.getShuffleMode();
    }
    else {
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Returns null only when prefs() does; a missing key yields SEQUENTIAL.
   */
  private Playlist.ShuffleMode storedShuffleMode() {
    SharedPreferences prefs = prefs();
    if (prefs == null) {
      return null;
    }
    // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
    // name.
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    return shuffleMode;
  }

  /**
   * Mode 0 is MODE_PRIVATE. The repeat and shuffle keys live in this named file, while the scroll
   * position uses getPreferences.
   */
  private SharedPreferences prefs() {
    return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
  }

  /**
   * True only when the service is bound and holds a list equal to this one by isSamePlaylist. Most
   * controls require this before acting on the service.
   */
  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  // Hands a newly loaded playlist to the service, keeping the service's current track where possible
  private void attachPlaylistToService(Playlist newList) {
    if (audioService == null || newList == null) {
      return;
    }
    Playlist serviceList = audioService.getPlaylist();
    if (serviceList != null) {
      Playlist.prepare();
      // If the service holds a list that is not identical to playlist but is the same playlist as
      // newList, its current track is located in newList. A different list makes the method return
      // without handing newList over.
      if (!serviceList.isIdentical(playlist)) {
        if (!serviceList.isSamePlaylist(newList)) {
          return;
        }
        int index = serviceList.getCurrentIndex();
        // The service's list index is trusted only while it still points at the item being played.
        // Otherwise the playing item is searched for in newList, first as an item and then by uri;
        // for example, a track that moved from row 3 to row 5 is found at 5.
        if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            index = newList.indexOf(item);
            if (index == -1) {
              index = newList.indexOfUri(item.uri);
            }
          }
          else {
            index = -1;
          }
        }
        // An index that was not found, -1, leaves newList's current index unchanged.
        if (newList.isValidIndex(index)) {
          newList.setCurrentIndex(index);
        }
      }
      // The new list inherits the service's playback state, so the rows show the right play or
      // pause state.
      newList.playerState = audioService.getState();
    }
    audioService.setPlaylist(newList);
    // startIndex is reset with every hand-over, as elsewhere in this class.
    audioService.startIndex = 0;
  }

  /**
   * The adapter is created once and only re-pointed afterwards. The scroll position is restored
   * after every refresh.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter receives this activity three times: as context, as the context menu listener and
    // as the item click listener.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
        this, this, this, playlist, R.layout.audio_list_row_audio543593));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist serviceList = audioService.getPlaylist();
        boolean sameList = playlist.isSamePlaylist(serviceList);
        // Autoplay never interrupts a track of this same list. It fires only when the service is
        // stopped, or paused on a different list. Both flags are cleared either way, so autoplay
        // is tried at most once.
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayFirst = false;
      } else if (autoPlayFirst) {
        Playlist serviceList = audioService.getPlaylist();
        boolean sameList = playlist.isSamePlaylist(serviceList);
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
        autoPlayFirst = false;
      }
    }
  }

  /**
   * All field and dialog work is posted to the main-thread handler, which is why callbacks may
   * call this from any thread. The task and pending item are cleared first so a recreated activity
   * does not restart the lookup.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata2 result) {
    // Both are cleared on the calling thread before anything is posted, so a save in between
    // records no pending lookup.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler == null) return;

    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        String text = null;
        String status = null;
        // A null or empty result shows only the item title, with an empty shoutcast section.
        if (result == null || result == TrackMetadata2.empty()) {
          trackInfoTitle = item.title;
          text = "";
        } else {
          // The platform line separator joins the title, song and status lines.
          String newline = System.getProperty("line.separator");
          // A non-empty song title is appended after a blank line. For example, "Radio" and "Live
          // Set" give "Radio", an empty line, then "Live Set".
          String end = result.getSongTitle();
          if (end.length() > 0) {
            trackInfoTitle = item.title + newline + newline + end;
          } else {
            trackInfoTitle = item.title;
          }

          // Any non-zero status is reported as online.
          if (result.status != 0) {
            status = getString(R.string.metadata_status_online);
          } else {
            status = getString(R.string.metadata_status_offline);
          }

          // For example, an online result adds five lines after the status: current and unique
          // listeners, peak, maximum and bitrate, each from its own string resource.
          status +=
            newline +
              getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
              newline +
              getString(R.string.metadata_peak_listeners, result.peakListeners) +
              newline +
              getString(R.string.metadata_max_listeners, result.maxListeners) +
              newline +
              getString(R.string.metadata_bitrate, result.bitrate);
          text = status;
        }

        // Artist, album and year are blanked because stream info carries none of them.
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);

        // lastBad7Html is not changed here, so the label only reports whether this uri matches an
        // earlier failure.
        boolean valid7 = isNewHtml(item.uri);

        Analytics.trackEvent("Audio", "Show Track Info", valid7 ? "Valid 7.html" : "Invalid 7.html");
      }
    });
  }

  /**
   * A null url is never treated as new.
   */
  private boolean isNewHtml(String url) {
    return (url != null && !url.equals(lastBad7Html));
  }

  /**
   * Before API 23, write-settings access is granted at install time, so this is always true there.
   */
  private boolean canWriteSettings() {
    boolean can = true;
    if (Build.VERSION.SDK_INT >= 23) {
      // From API 23, write-settings access is a special permission that the user grants on a
      // system screen.
      can = Settings.System.canWrite(this);
    }
    return can;
  }

  /**
   * A missing TelephonyManager is treated as a phone, so the ringtone options stay available.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) {
      return true;
    }
    // A phone type of NONE means no telephony, which hides the ringtone entry and blocks setting a
    // ringtone.
    return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Rows are counted from 0, and a missing value scrolls to the top.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs == null) {
      return;
    }
    // Reads the row that saveListPosition stored in the activity's own preferences.
    int index = prefs.getInt("listIndex", 0);
    if (layoutManager == null) {
      return;
    }
    layoutManager.scrollToPosition(index);
  }

  /**
   * -1 means no row is fully visible and is stored as 0. The player state and current track are
   * saved alongside the scroll position.
   */
  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }

    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) {
      index = 0;
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putInt("listIndex", index);
    if (playlist != null) {
      editor.putString("playerState", playlist.playerState.name());
      // The current index may be stored as -1 when no row is current.
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
  }

  /**
   * Only the three RingtoneManager types used in this class are accepted; any other value throws.
   */
  private String soundTypeLabel(int soundType) {
    int labelId = -1;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(labelId);
  }

  /**
   * Before the options menu exists, refreshItem is null. The request is then kept in
   * progressWhenReady and started from onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    boolean deferProgress = true;
    if (refreshItem != null) {
      deferProgress = false;
      // Expanding the refresh item's action view shows the progress in the toolbar.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    progressWhenReady = deferProgress;
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS. This
   * class passes either 0 or one day. PlaylistManagerReceiver handles the result.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.action.LOAD", null, this, Audio543593_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543593_playlist.json");
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Collapses the refresh view and drops any deferred request, so a later onCreateOptionsMenu will
   * not start the spinner.
   */
  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * The pending slot is filled before the SAVE command is sent, because the manager reads the list
   * from there.
   */
  private void persistPlaylist() {
    Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.action.SAVE", null, this, Audio543593_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543593_playlist.json");
    Audio543593_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * For example, title "Song", album "LP", artist "Band", year "1999" gives "Song (LP, Band,
   * 1999)". Remote items get their uri appended, and an item without a title falls back to its
   * uri.
   */
  private String describeItem(AudioItem item) {
    String name = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        StringBuilder sb = new StringBuilder();
        sb.append(title);
        // Parts appear in album, artist, year order, joined by commas, and empty ones are skipped;
        // for example, artist "Band" and year "1999" alone give "(Band, 1999)".
        if (hasAlbum || hasArtist || hasYear) {
          sb.append(" (");
          if (hasAlbum) {
            sb.append(album);
            if (hasArtist) {
              sb.append(", ");
              sb.append(artist);
            }
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          }
          else if (hasArtist) {
            sb.append(artist);
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          }
          else if (hasYear) {
            sb.append(year);
          }
          sb.append(")");
        }
        title = sb.toString();

        if (item.isRemote()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
        name = title;
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          name = item.uri;
        }
      }
    }
    // A null item, or one with neither title nor uri, yields the listening_to text with an empty
    // name.
    return getString(R.string.listening_to, name);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistActive()) {
        return;
      }

      if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
        intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
        // The state extra must be a PlaybackState constant name; valueOf throws otherwise.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          case Stopped: {
            // The bar is looked up again if onStop or an earlier pass left it null.
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            resetBlink();

            // After a stop, any real title is blanked, while the placeholder is left as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing already shows the pause button, because playback is about to start.
            updatePlayButtons(true);
            resetBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;
          }
          case Playing: {
            // Playing refreshes every control, which also restarts the progress loop.
            updateControls();
            updatePlayButtons(true);
            resetBlink();
            break;
          }
          case Paused: {
            updatePlayButtons(false);
            if (blinkTimer != null) {
              // Paused starts the blinking of the current time, which resetBlink ends on the next
              // state change.
              blinkTimer.start();
            }
            break;
          }
        }

        // Rows are redrawn after every state change so they reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
        // When no seek bar has been found, the update is dropped, label included.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);

          String timeLeft = TimeFormatter.format(seekPosition);
          setCurrentTime(timeLeft);
        }
      }
      else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String playingText = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
        if (playingText == null || playingText.length() == 0) {
          // Empty or missing text falls back to the no-track placeholder.
          playingText = getString(R.string.no_track);
        }
        else {
          // Text that arrives while stopped blanks the title, unless the placeholder is already
          // showing.
          if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
            playingText = "";
          }
        }
        setTrackTitle(playingText);
      }
      else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
        // No action taken
      }
      else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          // A null message leaves the title unchanged.
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * The service comparison is taken before playlist is replaced, because it has to be made against
   * the list shown so far. Once the field points at the new list, the comparison would be
   * meaningless.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // True when the service has no playlist or holds one equal to the old list. In that case
        // the service is switched to the newly loaded list below.
        boolean sameList = (audioService != null) &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = repeatMode();
        Playlist.ShuffleMode shuffleMode = shuffleMode();

        // The loaded list is passed through the manager's static pending slot. If nothing is
        // there, the broadcast changes nothing.
        Playlist loaded = Audio543593_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          // The user's stored repeat and shuffle modes override whatever the loaded list carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service may take the new list here, and again below when sameList holds.
          attachPlaylistToService(playlist);

          refreshList();
          updateShuffleIcon(shuffleMode());
          updateRepeatIcon(repeatMode());

          // The freshly loaded list is handed straight back to the manager to be saved.
          persistPlaylist();

          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // Controls and the paused blink are refreshed as in onServiceConnected.
          updateControls();
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so one is built by expansion instead.
        expandPlaylist();
      }
      else if ("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Computed before playlist is reassigned, for the same reason as in the PLAYLIST_LOADED
        // branch.
        boolean sameList = (audioService != null) &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = repeatMode();
        Playlist.ShuffleMode shuffleMode = shuffleMode();

        Playlist loaded = Audio543593_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylistToService(playlist);

          refreshList();
          updateShuffleIcon(shuffleMode());
          updateRepeatIcon(repeatMode());

          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops whether or not a list was delivered.
        stopRefreshProgress();
      }
      else if ("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No action taken
      }
      else if ("com.mivorio.dev712412.app984435.Audio543593.PlaylistManager.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
        if (error != null) {
          // Only ERROR_EXPANDING is acted on. valueOf throws if the status text is not a
          // PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(error);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }
  }

  /**
   * Receives the ringtone service's result broadcasts; both outcomes are received and ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // No action taken
      }
      else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action)) {
        // No action taken
      }
    }
  }

  /**
   * Brings cache records into line with the files on disk and with what the service is playing. It
   * runs off the main thread and reads the activity's fields. It checks isCancelled before each
   * item, and onStop cancels it.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Every read goes through this reference, so it must be set before the task is executed.
     */
    Audio543593 activity;

    @Override
    protected final Object doInBackground(Object[] arg) {
      boolean changed = false;

      // Without a list or a bound cache nothing is checked, and false is returned.
      if (activity.playlist == null || activity.cacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        return false;
      }

      // Both settings are read once per pass, so a change during the pass takes effect on the next
      // one.
      boolean alwaysCache = CacheSettings.isCacheEnabled();
      boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

      if (activity.audioService != null) {
        boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        // For another list, current is AudioItem.empty(); the branches that depend on it also
        // check sameList.
        AudioItem current = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());

        int size = activity.playlist.size();
        for (int i = 0; i < size && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String uri = item.uri;
          boolean isCurrent = item.isSameAs(current);

          if (activity.cacheService.hasItem(uri)) {
            CacheItem ci = activity.cacheService.getItem(uri);
            // A cached item whose file is missing loses its cached flag. An uncached DOWNLOADED
            // item regains the flag when its file exists and otherwise drops to NONE.
            if (ci.cached) {
              boolean fileOk = false;
              String file = ci.fileName;
              // When caching is disabled, fileOk stays false. Every item marked cached then loses
              // its flag, and DOWNLOADED items drop back to NONE.
              if (alwaysCache && activity.cacheService != null && file != null && file.length() > 0) {
                String path = activity.cacheService.getItemPath(file);
                File theFile = new File(path);
                fileOk = theFile.exists();
              }
              if (!fileOk) {
                changed = true;
                activity.cacheService.setItemFlag(uri, false);
              }
            }
            else {
              if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileOk = false;
                String file = ci.fileName;
                if (alwaysCache && activity.cacheService != null && file != null && file.length() > 0) {
                  String path = activity.cacheService.getItemPath(file);
                  File theFile = new File(path);
                  fileOk = theFile.exists();
                }
                if (fileOk) {
                  activity.cacheService.setItemFlag(uri, true);
                }
                else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }

            // ci was read before the updates above, so state is its value from before this pass.
            CacheItem.CacheState state = ci.state;
            // With auto download on, items still QUEUED are enqueued again when they can be
            // downloaded and are not live streams.
            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
              if (item.isDownloadable() && !item.type.isLiveStream()) {
                activity.cacheService.enqueueDownload(uri);
              }
            }
            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
              // A PLAYING or STREAMING state is kept only for the item the service is currently
              // on. Any other item is reset to STOPPED.
              if (!sameList || !isCurrent) {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }

          // The current item's state is rewritten from live playback: STREAMING or PLAYING while
          // it plays, PAUSED while paused.
          if (sameList && isCurrent) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
              }
              else {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
              }
              changed = true;
            }
            else if (activity.audioService.isPaused()) {
              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        }
      }
      else { // No AudioService
        // Without the player service, only the file checks run, and playback states are left as
        // they are.
        int size = activity.playlist.size();
        for (int i = 0; i < size && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String uri = item.uri;
          if (!activity.cacheService.hasItem(uri)) {
            continue;
          }

          CacheItem ci = activity.cacheService.getItem(uri);
          if (ci.cached) {
            boolean fileOk = false;
            String file = ci.fileName;
            if (alwaysCache && activity.cacheService != null && file != null && file.length() > 0) {
              String path = activity.cacheService.getItemPath(file);
              File theFile = new File(path);
              fileOk = theFile.exists();
            }
            if (!fileOk) {
              changed = true;
              activity.cacheService.setItemFlag(uri, false);
            }
          }
          else {
            if (ci.state == CacheItem.CacheState.DOWNLOADED) {
              boolean fileOk = false;
              String file = ci.fileName;
              if (alwaysCache && activity.cacheService != null && file != null && file.length() > 0) {
                String path = activity.cacheService.getItemPath(file);
                File theFile = new File(path);
                fileOk = theFile.exists();
              }
              if (fileOk) {
                activity.cacheService.setItemFlag(uri, true);
              }
              else {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }

      // changed is true when any record was altered, and onPostExecute redraws the list only then.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so this cast holds. The list is redrawn only when
      // something changed and the task was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
