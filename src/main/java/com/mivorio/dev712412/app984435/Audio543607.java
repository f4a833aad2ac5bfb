/*
 * Shows a playlist of audio tracks with transport controls, and lets the user play, download and
 * share tracks or set them as ringtone, notification or alarm sound. onCreate either builds the
 * playlist straight from resource arrays or asks a playlist manager service to load or expand it,
 * and that service answers with local broadcasts that PlaylistManagerReceiver handles. onStart
 * binds the playback and cache services and registers the receivers, and onStop saves the
 * playlist, then unbinds and unregisters them. The playlist and audioService fields are the shared
 * state: the connection callback reconciles the two, and AudioServiceReceiver redraws the seek
 * bar, times, title and buttons only while the service plays this playlist. Permission round trips
 * carry their request through pendingRequestCode and pendingTrackIndex, and the track info dialog
 * state survives recreation through the saved instance state.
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
 * Acts as the click listener for the transport buttons, which onCreate wires to this instance, and
 * as the adapter's context menu and item click listener, which refreshList passes when it builds
 * the PlaylistAdapter. Button taps, row taps and row context menus therefore all end up in methods
 * of this class.
 */
public class Audio543607 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
   private static boolean enabledByDefault = true;
   /**
    * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
    * the placement name "none".
    */
   private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
   private int backgroundColor;
   private String statusText;
   /**
    * Taken from the binder's serviceRef in the connection callback and cleared in onDestroy. The
    * reference can still be null after a connection, which is why almost every use checks it
    * first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * True between the cache connection callback and its unbind or disconnect; onStart binds the
    * cache service only while it is false.
    */
   private boolean cacheBound;
   /**
    * Obtained from the binder in cacheConnection. When it is null, the context menu actions send
    * intents to AudioCacheService instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Obtained once in onCreate. Every receiver is registered with it in onStart and unregistered
    * in onStop, so broadcasts reach this activity only while it is started.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Background pass over the playlist's cache states; onStop cancels and clears it so its result
    * is not applied to a stopped activity.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root of the inflated track info layout, kept by onCreateDialog so that onPrepareDialog and
    * onSaveInstanceState can find its rows and scroll view.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, restored in
    * onCreate and applied by a post in onPrepareDialog, and it is reset to 0 whenever fresh info
    * is shown.
    */
   int trackInfoScrollY;
   /**
    * Text shown by the track info dialog. fillTrackInfo writes these fields and onPrepareDialog
    * reads them. They are saved and restored with the instance state, so a recreated activity can
    * rebuild the dialog without fetching again.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose track info is being fetched while progress dialog 3 is up; non-null means a lookup
    * is requested or running. It is saved as "GettingTrackInfo" so a recreated activity restarts
    * the lookup, and showTrackInfo clears it once results arrive.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running lookup task, kept so that the progress dialog's cancel listener and onDestroy can
    * cancel it; showTrackInfo clears it.
    */
   TrackInfoTask trackInfoLoader;
   /**
    * Uri that hasNewHtml compares against: a live stream whose uri equals this value skips the
    * stream lookup and shows its info with empty metadata. Declared volatile so that a write from
    * another thread becomes visible to the UI thread.
    */
   volatile String lastBad7Html;
   /**
    * True when the resource arrays describe a playlist that the playlist manager must expand. It
    * decides whether onCreate loads through the manager, whether onRestart reloads and whether
    * onStop saves.
    */
   private boolean playlistExpandable;
   /**
    * Request to start track 0 once both the playlist and the service exist; refreshList and the
    * connection callback consume it, and onCreate sets it false.
    */
   private boolean autoPlayPending;
   /**
    * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action item from the options menu. It stays null until the menu is created, and is
    * kept null when the playlist cannot be expanded.
    */
   private MenuItem refreshItem;
   /**
    * Remembers that a refresh spinner was asked for before refreshItem existed, so
    * onCreateOptionsMenu can start it; saved as "StartProgressWhenActionReady".
    */
   private boolean refreshInProgress;
   /**
    * Whether the options menu keeps its refresh item; set when the playlist is expandable and
    * saved with the instance state.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear it,
    * and onCreate uses it to choose a max age of 0 when loading the playlist.
    */
   boolean showingTrackInfo;
   /**
    * The playlist shown by this activity. It may be the same instance the service holds, because
    * the connection callback adopts the service's copy when both describe the same playlist.
    */
   private Playlist playlist;
   /**
    * Cleared when the cache service disconnects.
    */
   private PendingAction pendingUpdate;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Passed to LabelResolver.getLabel to build fallback share text when no track text is
    * available.
    */
   int selectedIndex = -1;
   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that is
    * waiting on a permission dialog or the system settings screen; -1 in both means nothing is
    * pending. Every path that finishes or abandons the request resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created on first use and reused, so a new message replaces the text of the one on screen
    * rather than queuing another toast.
    */
   private Toast toast = null;
   /**
    * Placeholder tint until applyThemeColors, which onCreate calls, replaces both colors.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound is true between the connection callback and the unbind or disconnect.
    * bindRequested is set as soon as bindService is called, so onStart does not bind twice while
    * the callback is still pending. onStop clears both.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Feature switches for the context menu entries and the share action. onCreateItemContextMenu
    * adds an entry only when its switch is on, and onContextItemSelected checks the switch again.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareContextEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Blink phase: the next tick shows the time label when true and hides it when false.
    */
   private boolean trackInfoBlinkOn = false;
   /**
    * Created with the activity on the main thread, so runnables posted by showTrackInfo and
    * onPrepareDialog run on the UI thread even when posted from elsewhere.
    */
   private final Handler uiHandler = new Handler();
   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
    * -1 means none. It takes precedence over autoPlayPending and is consumed once it has been
    * acted on.
    */
   private int autoPlayTrack = -1;
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is cast to ServiceBinder and the service is read from its serviceRef, which
         // may yield null; later steps check for that.
         Audio543607.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         Audio543607.this.serviceBound = true;
         // Redraws the controls now that position, duration and state can be read from the
         // service.
         Audio543607.this.updateControls();
         // A service paused on this playlist makes the current time label blink, the same cue that
         // the Paused broadcast starts.
         if (Audio543607.this.audioService != null && Audio543607.this.isPlayingCurrentPlaylist()
               && Audio543607.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio543607.this.startBlink();
         }

         // Reconciles the two playlists. A non-empty service playlist that is the same playlist
         // replaces ours, so indexes and player state match what is playing. An empty or absent
         // service playlist is replaced by ours. A different non-empty playlist is left alone, so
         // the service keeps it.
         if (Audio543607.this.playlist != null && Audio543607.this.audioService != null) {
            Playlist servicePlaylist = Audio543607.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (Audio543607.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio543607.this.playlist = servicePlaylist;
                  // Adoption resets the service's startIndex to 0 and turns its autoplay off, the
                  // same reset the else branch applies after handing over our playlist.
                  Audio543607.this.audioService.startIndex = 0;
                  Audio543607.this.audioService.setAutoPlay(false);
                  // The adapter is pointed at the adopted instance, so the rows are drawn from the
                  // service's copy.
                  PlaylistAdapter adapter = (PlaylistAdapter) Audio543607.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio543607.this.audioService.setPlaylist(Audio543607.this.playlist);
               Audio543607.this.audioService.startIndex = 0;
               Audio543607.this.audioService.setAutoPlay(false);
            }

            // An explicit track from the launching intent wins over the generic autoplay, and both
            // flags are cleared after one play. Example: launched with AutoPlayTrack 2, the
            // service plays index 2, autoPlayTrack becomes -1 and autoPlayPending becomes false.
            if (Audio543607.this.autoPlayTrack >= 0) {
               Audio543607.this.playTrack(Audio543607.this.autoPlayTrack);
               Audio543607.this.autoPlayTrack = -1;
               Audio543607.this.autoPlayPending = false;
            } else if (Audio543607.this.autoPlayPending) {
               Audio543607.this.playTrack(0);
               Audio543607.this.autoPlayPending = false;
            }
         }

         // Icons are refreshed after the service exists, because getShuffleMode and getRepeatMode
         // can fall back to the service's modes.
         Audio543607.this.updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only serviceBound is cleared; the next playTrack sees it false and binds again with its
         // play intent.
         Audio543607.this.serviceBound = false;
      }
   };
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The shared cache file is selected before this activity's own cache file is loaded and
         // merged into it.
         Audio543607.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         Audio543607.this.cacheBound = true;
         Audio543607.this.audioCacheService.selectCache("audio_cache.dat");
         Audio543607.this.audioCacheService.loadAndMerge("Audio543607_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio543607.this.cacheBound = false;
         // Any pending update is dropped along with the connection.
         Audio543607.this.pendingUpdate = null;
      }
   };
   // Toggles the current time label to make it blink while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // The runnable may tick before the time label has been looked up; in that case it does
         // nothing.
         if (Audio543607.this.currentTimeView != null) {
            if (Audio543607.this.trackInfoBlinkOn) {
               Audio543607.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio543607.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Flipping after applying the state makes successive ticks alternate between visible
            // and invisible.
            Audio543607.this.trackInfoBlinkOn = !Audio543607.this.trackInfoBlinkOn;
         }
      }
   });
   /**
    * Polls the service once per second while it is playing, and stops rescheduling itself as soon
    * as isPlaying returns false; updateControls starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Audio543607.this.audioService != null) {
            if (Audio543607.this.seekBar != null) {
               int position = Audio543607.this.audioService.getPosition();
               // A position of -1 from the service means no position, and the label then shows
               // "0:00".
               if (position != -1) {
                  Audio543607.this.seekBar.setProgress(position);
                  Audio543607.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio543607.this.seekBar.setProgress(position);
                  Audio543607.this.setCurrentTime("0:00");
               }

               if (Audio543607.this.audioService.isPlaying()) {
                  // Posted on the seek bar so the next tick runs on the UI thread. After onStop
                  // drops the seek bar reference, the next tick finds it null and does not
                  // reschedule.
                  Audio543607.this.seekBar.postDelayed(Audio543607.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * With the refresh item present, the action view is expanded to show progress and the pending
    * flag is cleared. Otherwise the flag records the request, and onCreateOptionsMenu calls this
    * again once refreshItem exists.
    */
   private void startRefreshSpinner() {
      if (this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         this.refreshInProgress = false;
      } else {
         this.refreshInProgress = true;
      }
   }

   /**
    * Clears the pending flag even when there is no menu, so a spinner requested earlier is not
    * started later.
    */
   private void stopRefreshSpinner() {
      if (this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshInProgress = false;
   }

   /**
    * Redraws the transport controls from the service. The seek bar is looked up again on each call
    * because onStop drops the reference. When the service plays this playlist, the bar is enabled,
    * synced to position and duration, and the progress loop restarted; otherwise all controls
    * return to the no track state and the list is redrawn.
    */
   private void updateControls() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            // Duration and position are read only after the service reports that it is prepared;
            // before that the bar stays at 0.
            if (this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when there is no cached title view, no status text, or
               // the no track text. A title set by a broadcast, such as an error message, is
               // therefore kept; playTrack clears trackTitleView to force the replacement.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               String positionText;
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  positionText = "0:00";
               }

               this.setCurrentTime(positionText);
               // A duration of -1 shows as "0:00", the same rule as for the position.
               int duration = this.audioService.getDuration();
               this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A fresh listener is installed on each call. It seeks only on user drags and only
            // while the service plays this playlist, but the time label follows the thumb in
            // either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser && Audio543607.this.audioService != null) {
                     if (Audio543607.this.isPlayingCurrentPlaylist()) {
                        Audio543607.this.audioService.seekTo(progress);
                     }

                     Audio543607.this.setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         // Reached when there is no service or the service plays another playlist.
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTime("0:00");
         this.setTotalTime("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         // Also stops any pause blink and leaves the time label visible.
         this.resetTitleBlink();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Asks the playlist manager service to save the playlist to its JSON file. The intent carries
    * only the file name, so setCurrentPlaylist must hand the playlist over before startService
    * runs.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.action.SAVE", null, this, Audio543607_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543607_playlist.json");
      Audio543607_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Stopping the blink can leave the label hidden mid-cycle, so it is forced visible afterwards.
    */
   private void resetTitleBlink() {
      if (this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Builds share text wrapped in the listening_to string. A title gains a parenthesised list of
    * whichever of artist, album and year are non-empty, in that order, joined by ", ". Example:
    * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Remote items append
    * a space and the uri. Without a title the uri alone is used, and a null item gives
    * listening_to with an empty argument.
    */
   private String formatTrackText(AudioItem item) {
      String text = "";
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
               String details = title + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }

                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            // Example: a remote item titled "Song" with uri "u" gives "Song u".
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else if (item.uri != null && item.uri.length() > 0) {
            text = item.uri;
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
    * MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.action.LOAD", null, this, Audio543607_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543607_playlist.json");
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   // Fills the track info dialog fields from the item and its stream metadata.
   private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
      String shoutcastText;
      // metadata is compared by reference with TrackMetadata2.empty(), so only that shared instance
      // counts as no metadata.
      if (metadata != null && metadata != TrackMetadata2.empty()) {
         // Example: item title "Radio" and song title "Tune" give "Radio", two line breaks, then
         // "Tune". An empty song title leaves the item title alone.
         String lineSeparator = System.getProperty("line.separator");
         this.trackInfoTitle = metadata.getSongTitle().length() > 0
               ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
         // The stream block lists online or offline depending on whether status is non-zero, then
         // current and unique listeners, peak, maximum and bitrate, one per line.
         shoutcastText = new StringBuilder()
               .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      // This path never supplies artist, album or year, so those fields are emptied and
      // onPrepareDialog hides their rows.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Delivers lookup results. Clearing the loader and pending item first turns the progress
    * dialog's cancel listener, which acts only while trackInfoLoader is set, into a no-op, and a
    * later save no longer records a lookup in progress. The dialog work is posted to uiHandler so
    * it runs on the UI thread whichever thread calls this.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
      this.trackInfoLoader = null;
      this.pendingTrackInfoItem = null;
      if (this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
               // removeDialog dismisses and discards the progress dialog, so the next request
               // builds a new one through onCreateDialog.
               Audio543607.this.removeDialog(3);
               Audio543607.this.fillTrackInfo(item, metadata);
               // Newly fetched info always opens scrolled to the top; only a recreated dialog
               // restores a saved scroll.
               Audio543607.this.trackInfoScrollY = 0;
               Audio543607.this.showingTrackInfo = true;
               Audio543607.this.showDialog(2);
               // The event label records whether hasNewHtml accepted the item's uri.
               Analytics.trackEvent("Audio", "Show Track Info", Audio543607.this.hasNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   /**
    * Shuffle on keeps the current drawable and tints it with the primary color; sequential and any
    * other mode reset the drawable and use the secondary color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton button = this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.secondaryColor;
               break;
            case SHUFFLE:
               color = this.primaryColor;
               break;
            default:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to this activity's playlist and to the service's playlist, updates the icon,
    * stores the mode and optionally shows a toast. Our playlist is shuffled first. The service's
    * copy is shuffled only if its order differs from ours, which avoids a second shuffle when both
    * hold the same order, such as after the connection callback adopted the service's instance.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // With no playlist of our own, turning shuffle on always shuffles the service playlist.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences preferences = this.getAppPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            // Stored under PLAYLIST_MODE and written with commit, which is synchronous, so
            // getShuffleMode reads the new value back at once.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
    * primary color, and ALL_TRACKS the plain icon in the primary color. The final SRC_IN filter
    * replaces the theme filter set for ALL_TRACKS.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView view = this.findViewById(R.id.indicator_repeat);
      if (view != null) {
         int color;
         switch (mode) {
            case OFF:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.secondaryColor;
               break;
            case ONE_TRACK:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.primaryColor;
               break;
            case ALL_TRACKS:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = this.primaryColor;
               break;
            default:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Unlike shuffle, repeat is set on the service through setRepeatMode rather than on the
    * service's playlist, and it is also stored on our playlist. The mode is saved under
    * REPEAT_MODE so getRepeatMode reads it back.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences preferences = this.getAppPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * The same listener serves both buttons, so it must tell them apart by the which argument:
    * DialogInterface.BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2. Dismissing without a button
    * goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause is shown only while this playlist is playing, and play otherwise, so once both buttons
    * are found exactly one is visible. Each view is looked up on first use and cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingCurrentPlaylist();
      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A cache file counts only when the cache service is bound, the name is non-empty, and the file
    * exists at the path the service gives for that name.
    */
   private boolean hasCachedFile(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.audioCacheService.getItemPath(fileName)).exists();
   }

   /**
    * False for a null uri or for the uri stored in lastBad7Html, true otherwise; onPrepareDialog
    * uses it to decide whether a live stream gets a stream lookup.
    */
   private boolean hasNewHtml(String uri) {
      return uri != null && !uri.equals(this.lastBad7Html);
   }

   /**
    * Second stage of setting a sound, after write settings access has been checked. It records the
    * request, then asks for storage permission, through a rationale dialog when Android recommends
    * one; the result arrives in onRequestPermissionsResult. When storage access is already
    * granted, it applies the sound at once and clears the pending request.
    */
   private void requestRingtonePermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     // -1 is the positive button. The permission request reuses the stored code so
                     // onRequestPermissionsResult can map it back to a sound type.
                     case -1:
                        ActivityCompat.requestPermissions(Audio543607.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio543607.this.pendingRequestCode);
                        return;
                     default:
                        // Negative button: the request is abandoned and both pending fields are
                        // reset, as they are on cancel.
                        Audio543607.this.pendingRequestCode = -1;
                        Audio543607.this.pendingTrackIndex = -1;
                        return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio543607.this.pendingRequestCode = -1;
                  Audio543607.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         // No rationale is needed here, so permission is requested directly and the pending fields
         // are kept for the result callback.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      // Request codes double as sound kinds and match the context menu group ids: 1 ringtone, 2
      // notification, 3 alarm.
      switch (requestCode) {
         case 1:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Hands a newly loaded playlist to the service. If the service holds a different playlist that
    * is neither this activity's instance nor the same playlist, this returns without touching the
    * service, and the other playlist stays in place. Otherwise the service's current track is
    * carried into the new playlist, its player state is copied, and the service is switched over
    * with startIndex reset.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isIdentical(this.playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // Keep the track the service is playing selected in the new playlist.
               int index = servicePlaylist.getCurrentIndex();
               // The service's own index is trusted only if its item is the one the service
               // reports as current. Otherwise the current item is looked up in the new playlist,
               // first as an item and then by uri. Example: the service plays "b.mp3" but its
               // index points elsewhere; if the new playlist holds "b.mp3" at 5, the index becomes
               // 5.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or out of range leaves the new playlist's current index as it was.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes the service's playback state before the service receives it.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * First stage of setting a sound when the app may not write system settings. OK opens the
    * system write settings screen for this package with request code 50, and onActivityResult then
    * continues with requestRingtonePermission if access was granted. Cancel or the negative button
    * abandon the request.
    */
   private void requestSettingsPermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case -1:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                  Audio543607.this.startActivityForResult(intent, 50);
                  return;
               default:
                  Audio543607.this.pendingRequestCode = -1;
                  Audio543607.this.pendingTrackIndex = -1;
                  return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio543607.this.pendingRequestCode = -1;
            Audio543607.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * The view is looked up on first use and cached.
    */
   private void setTotalTime(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   // A color of -1 means the control color is taken from the toolbar theme.
   private void applyThemeColors(int color) {
      // Example: when onCreate calls this with -1, the primary color becomes the text color of the
      // toolbar theme. If that theme attribute resolves to 0, the previous primary color stays.
      if (color == -1) {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }

      // The secondary color defaults to the primary one, and is derived from it through the
      // toolbar theme when that theme resolves.
      this.secondaryColor = this.primaryColor;
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
      }

      // Transport buttons, title and times take the primary color. Shuffle and repeat start with
      // the secondary color until updateModeIcons picks the color for their mode.
      ImageView playView = this.findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = this.findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(this.primaryColor);
      }

      TextView currentView = this.findViewById(R.id.time_current);
      if (currentView != null) {
         currentView.setTextColor(this.primaryColor);
      }

      ImageView prevView = this.findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = this.findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = this.findViewById(R.id.time_total);
      if (totalView != null) {
         totalView.setTextColor(this.primaryColor);
      }
   }

   /**
    * Final stage of setting a sound. It refuses with a long toast when external storage is not
    * mounted, there is no playlist, the index is invalid, the item is a live stream, or a ringtone
    * is requested on a device without telephony. Otherwise SetRingtoneService receives the item,
    * the playlist folder and the RingtoneManager type, and its outcome is broadcast to
    * SetRingtoneReceiver.
    */
   private void setAsSound(int trackIndex, int soundType) {
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only ringtones need telephony; notification and alarm sounds are allowed on any
               // device.
               if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", soundType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      // getSoundTypeName throws for anything but the three types, so callers must pass one of
      // those RingtoneManager TYPE_ constants.
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
   }

   private void setCurrentTime(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Starts the given track. The playlist's current index is set even if playback cannot start.
    * The play intent is sent only when the adapter has an item at that index and the service is
    * known, with TRACK_INDEX carrying the index. When the service is not bound, the same intent is
    * used to bind and the connection callback redraws; when it is bound, the controls are redrawn
    * at once.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Dropping the cached title view makes updateControls treat the title as unset and
         // replace it with the service's now playing text.
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updateControls();
      }
   }

   /**
    * The text is stored in statusText even when the view is missing, so it can be saved with the
    * instance state and compared against the no track text.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Maps a RingtoneManager type to its display name; types other than ringtone, notification and
    * alarm throw IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      int nameId;
      if (soundType != RingtoneManager.TYPE_ALARM) {
         switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
               nameId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               nameId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      } else {
         nameId = R.string.alarm_sound;
      }

      return this.getString(nameId);
   }

   private static String getAnalyticsEvent() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
    * descriptions and types. A playlist built from the key, expand mode, current shuffle and
    * repeat modes and owner class is handed over statically first, and the manager is told to save
    * after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    * arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio543607_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio543607/playlist_118";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio543607_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543607_track_files);
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543607_track_titles);
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543607_track_descriptions);
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543607_track_types);
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543607_playlist.json");
      intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshSpinner();
   }

   /**
    * Puts the current playlist into the list, creating the adapter on the first call and reusing
    * it afterwards, restores the saved scroll, and applies any pending autoplay. Autoplay happens
    * only when the service is stopped, or paused on a different playlist. Example: with the
    * service paused on this same playlist, nothing starts and the pause is kept, but the autoplay
    * request is still consumed.
    */
   private void refreshList() {
      if (this.recyclerView == null) {
         return;
      }

      // The adapter receives this activity three times: as its context and as its context menu and
      // item click listeners.
      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio543607));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListScroll();
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or paused with a different
            // playlist.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            // With neither an explicit track nor a pending request there is nothing more to do,
            // and autoPlayPending stays false.
            if (!this.autoPlayPending) {
               return;
            }

            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }
   }

   /**
    * Looks up the seek bar if needed, then sets it and the time label back to zero.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Mode 0 is Context.MODE_PRIVATE. The file name is not tied to this class, so any code opening
    * the same name reads and writes the same shuffle and repeat modes.
    */
   private SharedPreferences getAppPreferences() {
      return this.getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
   }

   /**
    * loadRepeatMode falls back to OFF when nothing is stored and returns null only when the
    * preferences object is null. The stored mode therefore wins, and the playlist and then the
    * service are consulted only in that null case.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = this.loadRepeatMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = this.loadShuffleMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private void startBlink() {
      if (this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   /**
    * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
    * constant.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences preferences = this.getAppPreferences();
      return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   /**
    * Same pattern as loadRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key;
    * valueOf throws likewise for an unknown name.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences preferences = this.getAppPreferences();
      return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * The scroll position lives in this activity's own preferences from getPreferences, separate
    * from the shared mode file; 0 is used when none was saved.
    */
   private void restoreListScroll() {
      SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
         int index = preferences.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
    * playlist's player state and current index. It is called from onPause and before a refresh, so
    * the list can return to the same row.
    */
   private void saveListScroll() {
      if (this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Re-reads both modes and redraws their icons; called after the service connects and after a
    * playlist is loaded or expanded.
    */
   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   /**
    * Gate used throughout the class: the service counts as playing this playlist when
    * isSamePlaylist says its playlist matches ours, whether or not the two are the same object.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * From API level 23, writing system settings needs an explicit user grant; older versions
    * always allow it.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * PHONE_TYPE_NONE is 0, so any other phone type counts as telephony; a missing TelephonyManager
    * is also treated as having telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * "mounted" is the value of Environment.MEDIA_MOUNTED.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * A background of -1 leaves the controls background unchanged. The foreground goes to
    * applyThemeColors, where -1 means the color is taken from the toolbar theme.
    */
   @Override
   protected final void applyColors(int background, int foreground) {
      if (background != -1) {
         this.backgroundColor = background;
         LinearLayout layout = this.findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(this.backgroundColor);
         }
      }

      this.applyThemeColors(foreground);
   }

   /**
    * Builds a row's context menu. Each entry's group id names the action and its item id carries
    * the row position, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
    * notification sound, 3 alarm sound, 4 share. An out of range position leaves the menu empty,
    * and the ringtone entry needs telephony as well as its switch.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareContextEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   /**
    * Negative positions are ignored; a valid tap plays that row.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }

      this.playTrack(position);
      getAnalyticsEvent();
      this.getString(R.string.Audio543607_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio543607");
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Audio543607_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      return adGate.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   public final void loadAds() {
      super.loadAds();
      AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Request code 50 marks the return from the write settings screen. If access was granted and a
    * request is pending, the flow continues with the storage permission stage; if not, the pending
    * request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches transport taps. Play hands our playlist to the service and starts the current
    * index, or 0 without a playlist. Previous and next go to the service only while it plays this
    * playlist; otherwise they move our playlist's cursor and redraw the list without starting
    * playback. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back
    * to OFF.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }

      int id = view.getId();
      if (id == R.id.play) {
         if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Player type 0 is also what onStart and the download-and-play intent pass.
            intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getAnalyticsEvent();
            this.getString(R.string.Audio543607_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio543607");
         }
      } else if (id == R.id.pause) {
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         if (this.isPlayingCurrentPlaylist()) {
            this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            return;
         }

         if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
         if (this.isPlayingCurrentPlaylist()) {
            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
         }

         if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
         // Example: a shuffle tap while SEQUENTIAL turns shuffle on and shows the shuffle on text;
         // in any other mode the tap turns it off.
         if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            return;
         }

         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = this.getRepeatMode();
         switch (mode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Decodes entries built by onCreateItemContextMenu: the group id selects the action and the
    * item id is the row position. An item id of -1 goes to the superclass. Sound entries go
    * through requestSettingsPermission when system settings cannot be written, and straight to
    * requestRingtonePermission otherwise. Groups 11 to 19 act on the row's cache entry and
    * playback, and unknown groups fall to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Track info stores the item and opens progress dialog 3; onPrepareDialog for that dialog
      // starts the lookup.
      if (groupId == 6) {
         if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
               this.pendingTrackInfoItem = audioItem;
               this.showDialog(3);
            }
         }
         return true;
      }

      switch (groupId) {
         case 1:
            if (this.ringtoneEnabled) {
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(1, itemId);
               } else {
                  this.requestSettingsPermission(1, itemId);
               }
            }
            break;
         case 2:
            if (this.notificationEnabled) {
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(2, itemId);
               } else {
                  this.requestSettingsPermission(2, itemId);
               }
            }
            break;
         case 3:
            if (this.alarmEnabled) {
               if (this.canWriteSettings()) {
                  this.requestRingtonePermission(3, itemId);
               } else {
                  this.requestSettingsPermission(3, itemId);
               }
            }
            break;
         case 4:
            if (this.shareContextEnabled) {
               Intent intent = null;
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if (audioItem != null) {
                     String text = this.formatTrackText(audioItem);
                     // Falls back to a label from LabelResolver when the formatted text is empty.
                     String shareText = text.length() == 0
                           ? this.getString(R.string.listening_to, LabelResolver.getLabel(this, this.selectedIndex)) : text;
                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         // Download and play: a PendingIntent that plays this row is handed to the cache service
         // together with the download, either directly or through a DOWNLOAD intent with AUTOPLAY
         // set. Only downloadable items that are not live streams qualify.
         case 11:
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Android ignores extras when matching PendingIntents, and flag 0 reuses a
                  // match, so fresh request codes from IdGenerator keep an earlier PendingIntent
                  // with other extras from being reused.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543607_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio543607_PlaylistManager.createLoadIntent(this, "Audio543607_playlist.json");
                  // The play intent also carries a PendingIntent that loads this playlist's file
                  // through the playlist manager.
                  playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (service != null) {
                     if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false, true, service);
                     } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", service);
                        this.startService(downloadIntent);
                     }

                     getAnalyticsEvent();
                     this.getString(R.string.Audio543607_activity_title);
                     Analytics.trackEvent("Audio", "Play", "Audio543607");
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Download only: queued directly with a bound cache service, or sent as a DOWNLOAD intent
         // with AUTOPLAY false.
         case 12:
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (this.audioCacheService == null) {
                     Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  } else {
                     this.audioCacheService.enqueueDownload(audioItem.uri);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; without it nothing happens.
         case 13:
            if (this.playlist != null && this.audioCacheService != null) {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null) {
                  this.audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            this.playTrack(itemId);
            getAnalyticsEvent();
            this.getString(R.string.Audio543607_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio543607");
            break;
         // Pause and stop act only when the row is the service's current index on this playlist,
         // so a menu opened on another row cannot pause or stop unrelated playback.
         case 16:
            if (this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if (this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         // Restart from the beginning: for the playing row the service seeks to 0. In either case
         // the cached size is reset to 0 when the cache service is bound, and the list is redrawn
         // only if something was done.
         case 18:
            if (this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                  }

                  changed = true;
               } else if (this.audioCacheService != null) {
                  this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                  changed = true;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Delete goes directly to the bound cache service, or as a DELETE intent otherwise.
         case 19:
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(itemId);
               if (audioItem != null) {
                  if (this.audioCacheService == null) {
                     Intent deleteIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                     this.startService(deleteIntent);
                  } else {
                     this.audioCacheService.deleteItem(audioItem.uri);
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
    * Sets up the activity in order: the controls are inflated from the stub before the buttons are
    * looked up and wired, saved state is restored, the launch intent is read, and then the
    * playlist is obtained. If the playlist manager is already loading, no second request is made.
    * An expandable playlist is loaded through the manager; otherwise the playlist is built
    * synchronously from the resource arrays and shown.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setActivityTitle(R.string.Audio543607_activity_title);
      ViewStub stub = this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated controls keep the id from their own layout; a null
         // inflate result hides the stub.
         stub.setInflatedId(-1);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         // restoringTrackInfo becomes true if the dialog was open or a lookup was in flight, and
         // the playlist is then loaded with a max age of 0.
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // Restoring the title through setTrackTitle puts it back on screen before the service
         // reconnects.
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // A spinner pending at save time is restarted by onCreateOptionsMenu once the refresh
         // item exists.
         this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      if (intent != null && savedInstanceState == null) {
         // Read only on a fresh launch, so recreation after rotation does not restart playback.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // While the manager is still loading, a fresh launch only recomputes whether the playlist is
      // expandable, and the spinner is shown if the manager is expanding; the result arrives by
      // broadcast.
      if (!Audio543607_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio543607_track_types, R.array.Audio543607_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // Example: a fresh start passes 86400000 ms, which is one day; with track info shown
            // or being restored, it passes 0.
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio543607/playlist_118";
            // The non-expandable path builds the playlist here with the stored shuffle and repeat
            // modes, and shows it at once without any broadcast.
            Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio543607_track_files, R.array.Audio543607_track_titles,
                  R.array.Audio543607_track_descriptions, R.array.Audio543607_track_types);
            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loaded.shuffleMode = this.getShuffleMode();
            loaded.repeatMode = this.getRepeatMode();
            loaded.ownerClassName = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshList();
         }
      } else {
         if (savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio543607_track_types, R.array.Audio543607_track_files);
         }

         if (Audio543607_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpinner();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume while this activity
      // is in front.
      this.setVolumeControlStream(3);
      AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take the color from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 shows track info; its inflated view is kept in trackInfoView for onPrepareDialog,
    * and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
    * Cancelling it stops the running lookup and discards the dialog, but only while a loader is
    * set.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface di, int which) {
                  Audio543607.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface di) {
                  Audio543607.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface di) {
                  if (Audio543607.this.trackInfoLoader != null) {
                     Audio543607.this.trackInfoLoader.cancel(true);
                     Audio543607.this.trackInfoLoader = null;
                     Audio543607.this.pendingTrackInfoItem = null;
                     Audio543607.this.removeDialog(3);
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

   /**
    * Inflates the options menu. The share item is kept only when enabled, and the refresh item
    * only when the playlist can be expanded; a spinner requested earlier is started now that
    * refreshItem exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
            shareItem.setShowAsAction(2);
            if (shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.refreshInProgress) {
            this.startRefreshSpinner();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(menuInflater, menu);
   }

   /**
    * Cancels a running lookup and stops the blink timer before the activity is destroyed.
    */
   @Override
   public void onDestroy() {
      if (this.trackInfoLoader != null) {
         this.trackInfoLoader.cancel(true);
         this.trackInfoLoader = null;
      }

      this.pendingTrackInfoItem = null;
      this.blinkTimer.stop();
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Handles the options. Refresh saves the list position before expanding the playlist. Share
    * builds its text from the service when it is prepared, combining listening_to with the now
    * playing text and, for remote items, the uri; otherwise it uses the playlist's current item,
    * with a LabelResolver label as last resort. The repeat entries need a playlist, and the
    * shuffle entries still pass the item on to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            this.saveListScroll();
            this.expandPlaylist();
            getAnalyticsEvent();
            this.getString(R.string.Audio543607_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio543607");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.share:
            String text = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               // Example: now playing "Song" on a remote item with uri "u" gives the listening_to
               // text for "Song", followed by " u".
               if (currentItem != null && currentItem.isRemote()) {
                  if (text.length() > 0) {
                     text = text + " ";
                  }

                  text = text + currentItem.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.formatTrackText(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0
                  ? this.getString(R.string.listening_to, LabelResolver.getLabel(this, this.selectedIndex)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
    * Saves the list position and player state each time the activity leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListScroll();
      this.retainingInstance = false;
   }

   /**
    * Prepares the two dialogs each time they are shown. For dialog 2, each optional row (artist,
    * album, year, stream info and description) is shown with its heading and divider only when its
    * text is non-empty, and the title falls back to track_has_no_title. For dialog 3, it picks and
    * starts the lookup for pendingTrackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                     ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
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

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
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

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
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

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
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

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so that the scroll runs after the text set above has been laid out.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio543607.this.trackInfoScrollY);
                        }
                     });
                  }
                  // Returning here skips only the end of the method, which has nothing further for
                  // dialog 2.
                  return;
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
      } else if (id == 3) {
         AudioItem item = this.pendingTrackInfoItem;
         if (item != null) {
            // Live streams whose uri passes hasNewHtml get a StreamInfoTask2 lookup; other live
            // streams are shown at once with empty metadata. Other items use AssetInfoTask for
            // assets and StreamInfoTask for everything else. Each running task is kept in
            // trackInfoLoader so it can be cancelled.
            if (item.type.isLiveStream()) {
               if (this.hasNewHtml(item.uri)) {
                  this.pendingTrackInfoItem = item;
                  StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Audio543607TrackInfoDownloadListener(this, item));
                  this.trackInfoLoader = streamInfoTask;
                  streamInfoTask.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, TrackMetadata2.empty());
               return;
            }

            this.pendingTrackInfoItem = item;
            MetadataCallback callback = new Audio543607TrackInfoMetadataCallback(this, item);
            // Assets are opened from the playlist folder when one is set: folder "a" and uri
            // "b.mp3" give "a/b.mp3". An open failure clears the request and posts the info
            // dialog with the item's own title and description.
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(callback);
               this.trackInfoLoader = assetTask;
               try {
                  String uri = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoLoader = null;
                  this.pendingTrackInfoItem = null;
                  if (this.uiHandler != null) {
                     this.uiHandler.post(new Audio543607TrackInfoFallbackRunnable(this, item));
                  }
                  return;
               }
            }

            StreamInfoTask streamTask = new StreamInfoTask(callback);
            this.trackInfoLoader = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
         }

         // No pending item: post the removal of dialog 3 and the error toast.
         if (this.uiHandler != null) {
            this.uiHandler.post(new Audio543607TrackInfoUnavailableRunnable(this));
         }

         // Logged when dialog 3 is prepared with no pending item.
         Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
   }

   /**
    * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
    * other than ONE_TRACK or ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (mode) {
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
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The permission result carries no track, so the stored pendingTrackIndex is used, and only a
    * granted first result applies the sound. Both pending fields are reset afterwards, whether or
    * not the permission was granted.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * When the activity comes back after being stopped, an expandable playlist is refreshed
    * according to the manager's stored status: EXPANDED triggers a new expansion, and SAVED a load
    * limited to one day. Other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.reset();
         PlaylistStatus status = Audio543607_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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

   /**
    * Marks that the activity is being kept across a configuration change; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate reads back. The dialog scroll is read from the live view only while the
    * info dialog is shown; otherwise no scroll is saved and the restore uses 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the playback service with a START intent unless it is bound or a bind is pending, binds
    * the cache service, and registers three receivers on the local broadcast manager. The null
    * checks keep each receiver registered once. It ends by redrawing the controls, which show the
    * no track state until the service connects.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // Bound so that downloads go to the shared cache, where the player finds offline copies.
      if (!this.cacheBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updateControls();
   }

   @Override
   public void onStop() {
      super.onStop();
      // Saves an expandable playlist unless the manager is already saving or expanding it.
      if (this.playlistExpandable && !Audio543607_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding resets bindRequested too, so the next onStart binds again.
      if (this.serviceBound) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if (this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // The cached views are dropped; updateControls and the setters look them up again, and the
      // progress loop stops at its next tick.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshSpinner();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Registered in onStart for the ringtone service's success and error broadcasts.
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

   /**
    * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist, keep the
    * stored shuffle and repeat modes, sync the service and redraw; LOADED also saves and redraws
    * the controls. NOT_LOADED starts an expansion from the resource arrays. An ERROR with status
    * ERROR_EXPANDING stops the refresh spinner, as EXPANDED does.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean serviceUsesPlaylist = true;
         if ("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist is replaced, so it compares against the old one. It is
            // false with no service or when the service holds a different playlist, and true when
            // the service holds none or the same one. Example: a service holding a different
            // playlist gives false, and the loaded playlist is not forced onto it.
            if (Audio543607.this.audioService == null
                  || Audio543607.this.audioService.getPlaylist() != null && !Audio543607.this.audioService.getPlaylist().isSamePlaylist(Audio543607.this.playlist)) {
               serviceUsesPlaylist = false;
            }

            // Modes are read before the replacement because getRepeatMode and getShuffleMode can
            // fall back to the current playlist.
            Playlist.RepeatMode repeatMode = Audio543607.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio543607.this.getShuffleMode();
            Playlist loaded = Audio543607_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               Audio543607.this.playlist = loaded;
               Audio543607.this.playlist.repeatMode = repeatMode;
               Audio543607.this.playlist.shuffleMode = shuffleMode;
               Audio543607.this.syncServicePlaylist(Audio543607.this.playlist);
               Audio543607.this.refreshList();
               Audio543607.this.updateModeIcons();
               // Writes the adopted playlist back to its file with the modes just applied.
               Audio543607.this.savePlaylist();
               if (serviceUsesPlaylist) {
                  Audio543607.this.audioService.setPlaylist(Audio543607.this.playlist);
                  Audio543607.this.audioService.startIndex = 0;
               }

               Audio543607.this.updateControls();
               if (Audio543607.this.audioService != null && Audio543607.this.isPlayingCurrentPlaylist()
                     && Audio543607.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio543607.this.startBlink();
               }
            }
            return;
         }

         if ("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio543607.this.expandPlaylist();
            return;
         }

         if ("com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audio543607.this.audioService == null
                  || Audio543607.this.audioService.getPlaylist() != null && !Audio543607.this.audioService.getPlaylist().isSamePlaylist(Audio543607.this.playlist)) {
               serviceUsesPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = Audio543607.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio543607.this.getShuffleMode();
            Playlist expanded = Audio543607_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               Audio543607.this.playlist = expanded;
               Audio543607.this.playlist.repeatMode = repeatMode;
               Audio543607.this.playlist.shuffleMode = shuffleMode;
               Audio543607.this.syncServicePlaylist(Audio543607.this.playlist);
               Audio543607.this.refreshList();
               Audio543607.this.updateModeIcons();
               if (serviceUsesPlaylist) {
                  Audio543607.this.audioService.setPlaylist(Audio543607.this.playlist);
                  Audio543607.this.audioService.startIndex = 0;
               }
            }

            Audio543607.this.stopRefreshSpinner();
            return;
         }

         if (!"com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev712412.app984435.Audio543607.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PlaylistStatus.valueOf throws IllegalArgumentException for a status string that
            // names no constant.
            String status = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_EXPANDING:
                     Audio543607.this.stopRefreshSpinner();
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

   /**
    * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED drives
    * the buttons, title, time and blink; POSITION_CHANGED moves the seek bar;
    * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the error message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio543607.this.isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
            intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing already shows the pause button and a zeroed time, so the controls react
               // before playback begins.
               case Preparing:
                  if (Audio543607.this.audioService != null) {
                     Audio543607.this.setTrackTitle(Audio543607.this.audioService.getNowPlayingText());
                  }

                  Audio543607.this.updatePlayPauseButtons(true);
                  Audio543607.this.resetTitleBlink();
                  if (Audio543607.this.seekBar != null) {
                     Audio543607.this.seekBar.setProgress(0);
                  }

                  Audio543607.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  Audio543607.this.resetProgress();
                  Audio543607.this.updatePlayPauseButtons(false);
                  Audio543607.this.resetTitleBlink();
                  // A stopped track clears the title, but a title that already shows the no track
                  // text is left as it is.
                  if (Audio543607.this.statusText != null
                        && !Audio543607.this.statusText.equals(Audio543607.this.getString(R.string.no_track))) {
                     Audio543607.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  // Playing re-reads duration and position and restarts the once-per-second loop
                  // through updateControls.
                  Audio543607.this.updateControls();
                  Audio543607.this.updatePlayPauseButtons(true);
                  Audio543607.this.resetTitleBlink();
                  break;
               case Paused:
                  Audio543607.this.updatePlayPauseButtons(false);
                  Audio543607.this.startBlink();
                  break;
               default:
                  break;
            }

            // The rows are redrawn after every state change.
            RecyclerView.Adapter adapter = Audio543607.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio543607.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
               Audio543607.this.seekBar.setProgress(position);
               Audio543607.this.setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }

         if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no track text. A non-empty text is blanked while the
            // service is stopped and the title is not the no track text, which matches what the
            // Stopped state leaves.
            if (text != null && text.length() != 0) {
               if (Audio543607.this.audioService != null && Audio543607.this.audioService.getState() == AudioService.PlaybackState.Stopped
                     && Audio543607.this.statusText != null
                     && !Audio543607.this.statusText.equals(Audio543607.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Audio543607.this.getString(R.string.no_track);
            }

            Audio543607.this.setTrackTitle(text);
            return;
         }

         if (!"com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               Audio543607.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Brings the cache state of each playlist track in line with the files on disk and the player state.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute, since doInBackground reads it without a null check.
       */
      Audio543607 activity;

      /**
       * Returns whether any cache entry changed. For each track the cache service knows, a cached
       * flag is dropped when caching is off or the file is gone, and a DOWNLOADED entry becomes
       * cached when its file exists, or NONE when it does not. With a service, queued entries are
       * re-enqueued when auto-download is on, PLAYING or STREAMING entries no longer playing
       * become STOPPED, and the playing track gets STREAMING, PLAYING or PAUSED. The loops stop
       * early once the task is cancelled.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && this.activity.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
               boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // With another playlist in the service, an empty item is compared, so no track of
               // this playlist matches as the playing one.
               AudioItem playingItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = this.activity.playlist.size();
               changed = false;
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     boolean isPlayingTrack = track.isSameAs(playingItem);
                     if (this.activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))) {
                              this.activity.audioCacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(uri, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable() && !track.type.isLiveStream()) {
                              this.activity.audioCacheService.enqueueDownload(track.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!playingThisPlaylist || !isPlayingTrack)) {
                           this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     if (playingThisPlaylist && isPlayingTrack) {
                        CacheItem.CacheState newState;
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!this.activity.audioService.isPaused()) {
                              // Neither playing nor paused, as when stopped, leaves the track's
                              // state untouched.
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.audioCacheService.setItemStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the file checks apply; queued, playing and streaming
               // states are left alone.
               int size = this.activity.playlist.size();
               changed = false;
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     if (this.activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                              continue;
                           }
                           this.activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(uri, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService service = this.activity.audioCacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread after doInBackground; the list is redrawn only when something
       * changed and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
