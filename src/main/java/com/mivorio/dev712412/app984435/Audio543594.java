/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService for playback and a bound AudioCacheService for
 * offline copies. The playlist is either built directly from resource arrays in onCreate, or
 * loaded or expanded by the playlist-manager service, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. When the audio service connects, the activity either adopts the
 * service's matching playlist or hands its own over. Playback changes flow back through
 * AudioServiceReceiver broadcasts and a once-a-second progress poll. onStart binds the services
 * and registers the receivers; onStop saves, unbinds and unregisters. Setting a track as a
 * ringtone, notification or alarm sound goes through a write-settings step and then a
 * storage-permission step, with the pending request kept in fields between them.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. Most view references are looked up lazily and dropped in onStop, so each
 * UI helper re-finds its view when the reference is null.
 */
public class Audio543594 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener  {
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. Other code compares
	 * it with the no_track string to decide whether a real title is showing. It is saved and
	 * restored as "StatusText".
	 */
	private String statusText;
	private int layoutBackgroundColor;
	private static boolean sActive = true;

	/**
	 * Passed to LabelResolver.getLabel when the share text would otherwise be empty.
	 */
	int currentTrackIndex = -1;
	/**
	 * Holds the context-menu sound action (1 ringtone, 2 notification, 3 alarm) and its track
	 * while the user is on the system write-settings screen or in the permission prompt. -1 means
	 * nothing is pending, and every outcome path resets both fields to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial tint for the transport controls. applyThemeColors replaces it with the theme or
	 * supplied foreground colour, and indicatorColor is then derived from it.
	 */
	private int playingColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * serviceBinding is set before bindService and cleared only in onStop. This keeps onStart and
	 * playTrack from issuing a second bind while the first connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * Toggled on every blink tick, so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity; dialog and track-info work is posted here
     * from callbacks.
     */
    private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item.
	 * startProgressWhenReady records a refresh animation that was requested before that menu item
	 * existed, so onCreateOptionsMenu can start it later. Both are saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Track to start once both the playlist and the service are available. It is read from the
	 * "AutoPlayTrack" intent extra only on a fresh create, and -1 means none. autoPlayPending asks
	 * for track 0 instead.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;

	/**
	 * Static, so a single AdGate instance is shared by every instance of this activity.
	 */
	private static MivorioActivity.AdGate adChecker = new MivorioActivity.AdGate();

	private Playlist playlist;
	private PendingAction cacheObserver;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	
	private AudioService audioService;
	/**
	 * On connect, refreshes the UI, then reconciles playlists: a service playlist that matches
	 * ours replaces our instance, and an empty or missing one is replaced by ours. Any pending
	 * auto-play then runs, and the shuffle and repeat icons are redrawn from the resolved modes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {	
	    	// The service instance comes from the ServiceBinder's serviceRef and is null-checked
	    	// below before use.
	    	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	        serviceBound = true;
	        
	        // Runs before playlist reconciliation so the seek bar, times and buttons reflect the
	        // service immediately. If the service is paused on our playlist, the time label starts
	        // blinking.
	        refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null)
						titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance keeps the current index and player state
					// shown in the list identical to what is actually playing. startIndex 0 and
					// setAutoPlay(false) keep the service from starting on its own.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (plAdapter != null) {
							plAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit index takes priority over autoPlayPending, and both are cleared so
				// auto-play happens once per create. For example, a launch with AutoPlayTrack=3
				// calls playTrack(3) on the first connection, and later reconnects do nothing.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update icons to show current state (which may have changed if
			// playlist was refreshed from music folder)
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
	        serviceBound = false;
	    }
	};
	
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * On connect, selects the "audio_cache.dat" cache and then loads and merges this activity's
	 * own cache file into it. Disconnect clears the bound flag and the observer.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	    	cacheServiceBound = true;
	    	audioCacheService.selectCache("audio_cache.dat");
	    	audioCacheService.loadAndMerge("Audio543594_cache.dat");
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	cacheServiceBound = false;
	    	cacheObserver = null;
	    }
	};
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each tick flips the elapsed-time label's visibility. Pausing starts the blinker, and
	 * stopTitleBlink stops it and forces the label visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
	private CacheSyncTask cacheSyncTask;
	/**
	 * Copies the service position into the seek bar and the elapsed-time label, then reposts
	 * itself after 1000 ms only while the service is playing. Once playback stops, the loop ends,
	 * so every place that resumes playback display must post it again.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
	        if (audioService != null && seekBar != null) {
	        	int pos = audioService.getPosition();
	            // A position of -1 means the service has none; the label then shows "0:00" instead
	            // of a formatted time.
	            if (pos != -1) {
		        	seekBar.setProgress(pos);
		        	setCurrentTime(TimeFormatter.format(pos));
	            } else {
		        	seekBar.setProgress(pos);
		        	setCurrentTime("0:00");
	            }
	
	            if (audioService.isPlaying())
	            	seekBar.postDelayed(progressUpdater, 1000);
	        }
	    }};

	/**
	 * Expands the refresh item's action view as a progress indicator. If the options menu has not
	 * been built yet, the request is kept in startProgressWhenReady and carried out by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Always clears the deferred flag, so a stop issued before the menu exists cancels a pending
	 * start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	/**
	 * Brings the controls in line with the service. When our playlist is the service's, it enables
	 * seeking and, once the track is prepared, shows duration, position and title and restarts
	 * polling. Otherwise it resets everything to zero and no_track and redraws the list.
	 */
	private void refreshPlaybackUi() {
		// Looked up again on every call because onStop drops the reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced with the now-playing text only when no view is cached,
					// no status is set, or the status is no_track. An error message or a blank
					// title set by the receiver therefore survives a refresh; playTrack clears
					// trackTitleView to force the replacement.
					if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					String pos = "0:00";
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						pos = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
					}

					setCurrentTime(pos);

					int total = audioService.getDuration();
					String tot = "0:00";
					if (total != -1) {
						tot = TimeFormatter.format(total);
					}

					setTotalTime(tot);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on every refresh. A user drag seeks the service only
				// while our playlist is the service's, but the time label follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
				    @Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
						if (fromUser && audioService != null) {
				    		if (isCurrentPlaylistPlaying())
				    			audioService.seekTo(progress);
				        	setCurrentTime(TimeFormatter.format(progress));
				    	}
				    }

				    @Override
					public void onStartTrackingTouch(SeekBar seekBar) { } 
				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				
				// Shows pause while the service is playing and play otherwise;
				// updatePlayPauseButtons also checks that our playlist is the service's.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disabled because the service is missing or playing another playlist, so dragging
				// must not seek.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(this.getString(R.string.no_track));

				// Stop the pulsating current time indicator
				stopTitleBlink();

				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redraws the rows so any per-row playing indicator from an earlier state is
				// cleared.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * service's real state on a worker thread. It returns whether any record changed, and
	 * onPostExecute redraws the list only in that case. The activity field must be assigned before
	 * execute, because the task reads all its inputs through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio543594 activity;

		/**
		 * The loop checks isCancelled on every item, so onStop's cancel(true) ends the pass early.
		 */
		@Override
	    protected final Boolean doInBackground(Void... params) {

			// Set to true by any record change; it decides whether onPostExecute redraws the list.
			boolean refresh = false;
    		Playlist list = activity.playlist;
			if (list != null && activity.audioCacheService != null) {
				// Synchronize the links with the local data
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean restartDownloads = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// We have a service and a playlist
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			    	AudioItem audioItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
			    	int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean current = item.isSameAs(audioItem);
		
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cache = activity.audioCacheService.getItem(path);
								
								if (cache.cached) {
									// A record flagged as cached is unflagged when caching is
									// disabled or its file is gone. A DOWNLOADED record that is
									// not flagged yet becomes cached if the file exists, or drops
									// back to NONE.
									if (!(cacheEnabled && activity.cachedFileExists(cache.fileName))) {
										activity.audioCacheService.setItemFlag(path, false);
										refresh = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									// Completed download
									if (cacheEnabled && activity.cachedFileExists(cache.fileName)) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								CacheItem.CacheState state = cache.state;
								// QUEUED items are re-enqueued only when auto-download is on and
								// the item is downloadable and not a live stream. A record still
								// marked PLAYING or STREAMING for an item that is not the
								// service's current one is set to STOPPED.
								if (restartDownloads && state == CacheItem.CacheState.QUEUED) {
									// Resume queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.enqueueDownload(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !current)) {
									// Not actually playing
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// The current item's record is set from the live service state. For
							// example, if the service is streaming item 2, its record becomes
							// STREAMING; if the service is paused, it becomes PAUSED. A stopped
							// service leaves the record alone.
							if (playlistActive && current) {
								// Make sure play and pause icons and progress is correct
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// No audio service, but ensure that cache is up to date
			    	int count = activity.playlist.size();
					// Without a service, only the file-consistency rules run; play states are not
					// touched because nothing can confirm them.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
		
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cache = activity.audioCacheService.getItem(path);
								
								if (cache.cached) {
									if (!(cacheEnabled && activity.cachedFileExists(cache.fileName))) {
										activity.audioCacheService.setItemFlag(path, false);
										refresh = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									// Completed download
									if (cacheEnabled && activity.cachedFileExists(cache.fileName)) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
							}
						}
					}
					
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return refresh;
	    }
	
	    @Override
	    protected final void onPostExecute(Boolean refresh) {
	        // Checks cancellation again because onStop may cancel the task after the background
	        // work has finished but before this callback runs.
	        if (!this.isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        }
	    }
	    
	    @Override
	    protected final void onCancelled() {
	    }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Turns service broadcasts into UI updates. These broadcasts are local and the service may be
	 * playing another playlist, so anything that arrives while our playlist is not the service's
	 * is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Also returns when audioService is null, because isCurrentPlaylistPlaying requires a
			// service.
			if (!isCurrentPlaylistPlaying())
				return; // This was not a notification from our service
			
	        if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
	        	intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);

	        	// Enum.valueOf throws if the STATE extra is missing or is not one of the
	        	// PlaybackState names.
	        	switch (AudioService.PlaybackState.valueOf(state)) {
	        	// On stop, the seek bar is reset and blinking is stopped. A real title is blanked,
	        	// while no_track is left in place.
	        	case Stopped:
		        	if (seekBar == null)
		        		seekBar = findViewById(R.id.seekbar);
			        if (seekBar != null) {
			        	seekBar.setProgress(0);
			        }

			        setCurrentTime("0:00");
		            updatePlayPauseButtons(false);
		            stopTitleBlink();
			        if (statusText != null && !statusText.equals(Audio543594.this.getString(R.string.no_track)))
			        	setTrackTitle("");
		        	break;
	        		
	        	// A full refresh picks up the new duration and restarts progress polling; blinking
	        	// stops because playback resumed.
	        	case Playing:
		            refreshPlaybackUi();
		            updatePlayPauseButtons(true);
		            stopTitleBlink();
	        		break;
	        		
	        	// Only the buttons change and the time label starts blinking; position and title
	        	// stay as they were.
	        	case Paused:
		            updatePlayPauseButtons(false);
		            if (titleBlinker != null)
		            	titleBlinker.start();
	        		break;
	        		
	        	// Shows the new title and the pause button before playback starts, with the
	        	// position reset to zero.
	        	case Preparing:
	        		// Update track title
	        		if (audioService != null) {
		        		final String titleText = audioService.getNowPlayingText();
		        		setTrackTitle(titleText);
	        		}
		            updatePlayPauseButtons(true);
		            stopTitleBlink();
			        if (seekBar != null) {
			        	seekBar.setProgress(0);
			        }
			        setCurrentTime("0:00");
	        		break;

	        	default:
	        		break;
	        	}

			    // Redrawn after every state change so the row indicators follow the service.
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
			    	adapter.notifyDataSetChanged();

	        } else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Ignored until a seek bar has been found, because this branch does not look it
	        	// up.
	        	if (seekBar != null) {
		        	int pos = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(pos);
		        	setCurrentTime(TimeFormatter.format(pos));
	        	}
		    } else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
		    	// Empty text becomes no_track. When the service is stopped and a real title is
		    	// showing, the title is blanked instead; for example, with status "Song A" and
		    	// incoming "Song B" while stopped, the title becomes "".
		    	if (nowPlaying == null || nowPlaying.length() == 0)
		    		nowPlaying = Audio543594.this.getString(R.string.no_track);
		    	else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped)
		    			&& !(statusText == null || statusText.equals(Audio543594.this.getString(R.string.no_track)))) {
		    		nowPlaying = "";
		    	}
		    	setTrackTitle(nowPlaying);
	        } else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {
	        	// Nothing to do
		    } else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
		        // Error text replaces the title, and a null message leaves the title unchanged.
		        final String error = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
		        if (error != null) {
		        	setTrackTitle(error);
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
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces ours, keeps
	 * the current shuffle and repeat modes, takes over the service's position, and rebinds the
	 * adapter. A missing file triggers an expansion from resources, and an expansion failure stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Find out if the current playlist is currently playing
				boolean playing = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio543594.this.playlist)) ) ? true : false;

				// The playlist was loaded or expanded from file. Copy repeat/shuffle
				// settings from existing playlist to new one
			    Playlist.RepeatMode repeat = getRepeatMode();
				// The modes are read before the playlist is replaced; the getters prefer saved
				// preferences and fall back to the old playlist.
				Playlist.ShuffleMode shuffle = getShuffleMode();
			    
				// The manager publishes its result through the static current playlist, not
				// through the broadcast, and a null there leaves everything unchanged.
				Playlist list = null;
				list = Audio543594_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					// Moves the service's current track index and player state onto the new list
					// before the adapter shows it.
					Audio543594.this.restartPlaylist(playlist);
					
					setupPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Save the new playlist file
					Audio543594.this.savePlaylist();
					
					// Notify that we have loaded a new playlist
					if (playing) {
						// The playing flag was computed against the old playlist, so a service
						// that had no playlist or had the same one is pointed at the new instance.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					// Make sure play/pause/progress/time are correct
					refreshPlaybackUi();

					// After a load, if the service is paused on this playlist, the time label
					// resumes blinking.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null)
								titleBlinker.start();
						}
					}
				}
	        } else if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No saved file could be used, so the list is rebuilt from resources; the EXPANDED
	        	// broadcast delivers the result.
	        	expandPlaylist();
	        } else if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Find out if the current playlist is currently playing
	        	boolean playing = (audioService != null &&
	        		(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio543594.this.playlist)) ) ? true : false;

				// The playlist was loaded or expanded from file. Copy repeat/shuffle
				// settings from existing playlist to new one
			    Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
			    
				// Same steps as a load, except there is no save here (the expand request asked the
				// manager to save) and no UI refresh. The animation stops whether or not a
				// playlist came back.
				Playlist list = null;
				list = Audio543594_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					Audio543594.this.restartPlaylist(playlist);
					
					setupPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Notify that we have loaded a new playlist
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

			    // Stops the animation started by expandPlaylist.
			    stopRefreshAnimation();
	        } else if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	// Ignore this - we have already saved it
	        } else if ("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// Only ERROR_EXPANDING has handling; it ends the refresh animation so the progress
	        	// indicator does not stay up.
	        	final String statusExtra = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
	        	if (statusExtra != null) {
	        		// valueOf throws on a status string that is not a PlaylistStatus name.
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
	        		switch (status)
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
	 * Hands newPlaylist to the service, carrying over the service's current track and player
	 * state. When the service has no playlist, newPlaylist is handed over as is. When the
	 * service's playlist has a different identity, nothing is handed over.
	 */
	private void restartPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				
				// Transfer the track index and playstate
				if (!oldPlaylist.isIdentical(playlist)) {
					// A different playlist identity means the service is playing something else,
					// so it is left untouched.
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;

					// Find the current track in the new list and set its index.
					int index = oldPlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the service's current
					// item. Otherwise the item is searched for in the new list, first as an item
					// and then by uri. For example, old index 4 whose track moved to position 6
					// resolves to 6; if nothing matches, -1 leaves the new list's index as it was.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied even when no index was transferred.
				newPlaylist.playerState = audioService.getState();
			}
			// Every path that reaches here re-points the service at the new instance and resets
			// its start index.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Does nothing until the time view has been found. Otherwise it stops the blinker and forces
	 * the label visible, because the blinker may have left it hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Builds share text "Title (album, artist, year)", leaving out missing parts, and appends the
	 * uri for remote items. An item with no title falls back to its uri. For example, title
	 * "Intro", artist "X" and year "1999" give "Intro (X, 1999)". The result is always wrapped in
	 * the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String descr = "";
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// The parentheses are added only when at least one of album, artist or year is
				// present; the commas separate only the parts that exist.
				if (hasAlbum || hasArtist || hasYear) {
					String detail = title + " (";
					if (hasAlbum) {
						detail += album;
						if (hasArtist) {
							detail += ", " + artist;
						}
						if (hasYear) {
							detail += ", " + year;
						}
					} else if (hasArtist) {
						detail += artist;
						if (hasYear) {
							detail += ", " + year;
						}
					} else if (hasYear) {
						detail += year;
					}
					detail += ")";
					
					title = detail;
				}

				// Remote items get their uri appended after a space so the shared text carries a
				// link.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				descr = title;
			} else {
				// The uri is used only when it is non-empty; otherwise descr stays "".
				title = item.uri;
				if (title != null && title.length() > 0)
					descr = item.uri;
			}
		}
		return getString(R.string.listening_to, descr);
	}
	/**
	 * Asks the playlist manager to load the saved JSON playlist. maxAge is passed through
	 * unchanged: 0 from a restored track-info state, or one day otherwise. The result arrives as a
	 * LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.action.LOAD", null, this, Audio543594_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543594_playlist.json");
	    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	    startService(intent);
	}

	/**
	 * Item whose track info is being fetched. It is saved as "GettingTrackInfo" so a recreated
	 * progress dialog can restart the fetch.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;

	/**
	 * Content and scroll offset of the track-info dialog, kept in fields and in the saved state so
	 * the dialog can be rebuilt with the same text after recreation.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Running info task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item uri by isNewHtml; it is restored from and saved to "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Registers an empty playlist, carrying the current modes and owner class, as the manager's
	 * current playlist, then sends the resource-array ids so the manager can fill it in and save
	 * it. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543594_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio543594/playlist_105";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Must be set before startService, because the manager expands whatever playlist is
		// current at that moment.
		Audio543594_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543594_track_files);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543594_track_titles);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543594_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543594_track_types);
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543594_playlist.json");
	    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
	    
	    this.startRefreshAnimation();
	}
	/**
	 * Creates the adapter on first use or swaps in the current playlist, then restores the scroll
	 * position. It returns early until onCreate has found the RecyclerView.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null)
			return; // We don't yet have the UI
		
		if (recyclerView.getAdapter() == null) {
			// The activity is passed three times, as context, item-click listener and context-menu
			// listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543594));
		} else {
			PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (plAdapter != null)
				plAdapter.setPlaylist(playlist);
		}
		
		restoreListPosition();

		// Auto-play fires only if the service is stopped, or paused on another playlist, so an
		// ongoing session is not interrupted. The requested index is consumed either way; the else
		// branch returns without touching autoPlayPending.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	/**
	 * Separate from getPreferences: the shuffle and repeat modes live in this named file, while
	 * the list position lives in the activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * readSavedShuffleMode supplies a default when nothing is stored, so the playlist, service and
	 * SEQUENTIAL fallbacks are used only when getPrefs yields null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle;
		Playlist.ShuffleMode savedShuffle = readSavedShuffleMode();
		if (savedShuffle != null) {
			shuffle = savedShuffle;
		} else {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}
	/**
	 * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat;
		
		Playlist.RepeatMode savedRepeat = readSavedRepeatMode();
		if (savedRepeat != null) {
			repeat = savedRepeat;
		} else {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeat;
	}

	/**
	 * valueOf throws if the stored "REPEAT_MODE" text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
    	Playlist.RepeatMode repeat = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		return repeat;
	}
	private Playlist.ShuffleMode readSavedShuffleMode() {
    	Playlist.ShuffleMode shuffle = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		return shuffle;
	}
	/**
	 * Scrolls to the index stored under "listIndex", or to 0 if none is stored; it does nothing
	 * before the layout manager exists.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's player state and current index. commit writes synchronously, so the values
	 * are on disk before onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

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
	}
	/**
	 * True whenever the service holds a playlist matching ours, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null &&
		        playlist != null &&
		        playlist.isSamePlaylist(audioService.getPlaylist()) );
	}

	/**
	 * An empty or null file name, or an unbound cache service, counts as no file.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	@Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio543594_activity_title);
    }
    /**
     * A background of -1 keeps the current layout colour; the foreground is always passed on,
     * where -1 means "use the theme".
     */
    @Override
    protected final void applyColors(int backColor, int foreColor) {
    	if (backColor != -1) {
    		layoutBackgroundColor = backColor;
    		LinearLayout layout = findViewById(R.id.music_controls);
    		if (layout != null) {
    			layout.setBackgroundColor(layoutBackgroundColor);
    		}
    	}
    	applyThemeColors(foreColor);
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    /**
     * The decision belongs to the shared AdGate; "none" is passed as its key.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isAllowed(this, "none");
    }
    @Override
    public final String[] getActivityClasses() {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout); 
        AdManager.loadBanner(this, layout);
    }

    /**
     * Builds "audio_event" from the lowercased activity type.
     */
    private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
    }
	/**
	 * Negative positions are ignored; any other position starts that track and records a Play
	 * event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		
	    playTrack(position);
	    
		getEventName();
		getString(R.string.Audio543594_activity_title);
	    Analytics.trackEvent("Audio", "Play", "Audio543594");
	}

	/**
	 * Selects the track on our playlist, then, if the adapter has that row and the service is
	 * known, hands the playlist to the service and starts the track. Without a service, only the
	 * selection changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;

		// setAutoPlay(false) and startIndex 0 leave the TRACK_INDEX extra as the only instruction
		// for what to play.
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Request playing current track index
			playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
			// startService keeps the service running after this activity unbinds, not just while
			// bound.
			startService(playIntent);

			// Dropped so that refreshPlaybackUi replaces the title with the new now-playing text.
			trackTitleView = null;
			// If not yet bound, the same intent is used to bind, and the connection callback
			// refreshes the UI; otherwise the UI is refreshed right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks against no_track
	 * still see the latest value.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Caches the view on first lookup; does nothing if the layout has no time_current view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the tint for every transport control. -1 means take the toolbar theme's text colour; if
	 * the theme attribute does not resolve, the previous playingColor stays. The shuffle and
	 * repeat indicators use the theme's secondary variant of that colour.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				playingColor = color;
			}
		} else {
			playingColor = color;
		}
		// Starts equal to playingColor and is replaced only when the toolbar theme resolves.
		indicatorColor = playingColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), playingColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(playingColor);
		}
		TextView current = findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(playingColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(playingColor);
		}
	}

	/**
	 * Inflates the control strip, wires the buttons and the list, restores saved state, and then
	 * either starts a playlist load or expansion or builds the playlist directly. Services are not
	 * bound here; that happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Store the LocalBroadcastManager for later
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setActivityTitle(R.string.Audio543594_activity_title);

		// setInflatedId(-1), which is View.NO_ID, keeps the id from the inflated layout. If
		// inflation yields nothing, the stub is hidden.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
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
	    
	    // No null check, so the layout must contain the recycler view.
	    recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    // Restores the track-info dialog content, the pending info fetch, the title, and the
	    // refresh-menu flags from before recreation.
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	this.statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null)
	    		this.setTrackTitle(statusText);
	    	
	    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

		Intent intent = this.getIntent();
		// Auto-play is read only on a fresh create, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

	    // When the manager is idle, an expandable playlist is loaded from its saved file, and a
	    // fixed one is built directly from the four resource arrays. When the manager is busy, its
	    // result arrives later as a broadcast.
	    if (!Audio543594_PlaylistManager.isLoadingOrExpanding(this)) {
			// A save needs to be loaded/expanded - determine if playlist is expandable
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio543594_track_types, R.array.Audio543594_track_files);
	    	long maxAge = 0;
	        if (playlistExpandable) {
	        	needRefreshAction = true;

	        	// We got here fresh - i.e. not after a rotation - so the information may be out of date
	    		if (!(showingTrackInfo || pendingTrackItem != null)) {
	    			// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It is left at 0 when a
	    			// track-info dialog or fetch is being restored.
	    			maxAge = 1000 * 60 * 60 * 24;
	        	}
	    		loadPlaylist(maxAge);
	        } else {
				// Create a new playlist
			    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			    expander.key = "Audio543594/playlist_105";
			    // The fixed playlist comes from parallel resource arrays of files, titles,
			    // descriptions and types.
			    expander = expander.addTracks(this, R.array.Audio543594_track_files, R.array.Audio543594_track_titles, R.array.Audio543594_track_descriptions, R.array.Audio543594_track_types);

			    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
			    expander.shuffleMode = getShuffleMode();
			    expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				
				setupPlaylistAdapter();
	        }
	    } else {
			// A valid save file exists
	        if (savedInstanceState == null) {
		    	// Recomputed only on a fresh create; after recreation the saved
		    	// "PlaylistIsExpandable" value is kept.
		    	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543594_track_types, R.array.Audio543594_track_files);
	        }

			// An expansion already in progress gets its progress indicator back.
			if (Audio543594_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
	    }

	    // Hardware volume keys then adjust the music stream while this activity is in front.
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
	    // -1 selects the toolbar theme's text colour for the controls.
	    this.applyThemeColors(-1);
	}
	/**
	 * Reuses one Toast, so quick repeated toggles replace the text instead of queueing more
	 * toasts. Null or empty messages are ignored.
	 */
	void showFilterToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
    }
	/**
	 * Applies the mode to our playlist and to the service's playlist, redraws the icon, persists
	 * the mode as "PLAYLIST_MODE", and shows the toast if text was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// The service's list is shuffled only if its order differs from ours. When it is the
			// same instance that was just shuffled, hasSameOrder holds and it is not shuffled a
			// second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) {
				p.shuffle();
			}
		}
		
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showFilterToast(toastText);
	}
	/**
	 * SHUFFLE keeps the current drawable and uses playingColor. SEQUENTIAL and any other mode set
	 * the shuffle drawable with indicatorColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
	    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
	    	int color;

	    	switch (shuffleMode) {
	    	case SHUFFLE:
		    	color = playingColor;
		    	break;
	    	case SEQUENTIAL:
			    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    	color = indicatorColor;
	    		break;
			default:
			    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			    return;
	    	}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    }
	}
	/**
	 * ONE_TRACK gets the repeat-one drawable. OFF, ALL_TRACKS and any other mode use the plain
	 * repeat drawable. OFF and unknown modes are tinted indicatorColor; the active modes end with
	 * playingColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
	    ImageView repeatButton = findViewById(R.id.indicator_repeat);
	    if (repeatButton != null) {
	    	int color;
	    	switch (repeatMode) {
	    	case OFF:
			    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    color = indicatorColor;
	    		break;
	    	case ONE_TRACK:
			    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			    color = playingColor;
	    		break;
	    	case ALL_TRACKS:
			    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
			    repeatButton.setColorFilter(accentColor);
			    color = playingColor;
			    break;
	    	default:
			    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			    return;
	    	}
	    	repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    }
	}
	/**
	 * Pushes the mode to the service and our playlist, redraws the icon, and persists it as
	 * "REPEAT_MODE", so getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showFilterToast(toastText);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClicker,
			DialogInterface.OnCancelListener cancelClicker) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClicker)
				.setNegativeButton(android.R.string.cancel, buttonClicker)
				.setOnCancelListener(cancelClicker)
				.create()
				.show();
	}
	/**
	 * Exactly one of play and pause is visible once both views are found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// A true argument is ignored unless our playlist is the service's, so play stays visible
		// while another playlist is playing.
		playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Sends transport commands to the service as start intents. Prev and next move only our local
	 * selection when the service is on another playlist, and show an error when there is no
	 * playlist. Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		switch (view.getId()) {
		// Resumes from our playlist's current index, or 0 when there is no playlist, after handing
		// the playlist to the service.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Request playing current track index
				int currentTrack = 0;
				if (this.playlist != null)
					currentTrack = this.playlist.getCurrentIndex();
				playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
				startService(playIntent);

			    getEventName();
			    getString(R.string.Audio543594_activity_title);
			    Analytics.trackEvent("Audio", "Play", "Audio543594");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.prev:
			// With our playlist loaded in the service, the service moves the track. Otherwise only
			// the highlighted row changes, and nothing plays.
			if (isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
		case R.id.indicator_shuffle:
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeat = this.getRepeatMode();
			switch (repeat) {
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
		}
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers. The null and
	 * flag checks keep a second onStart without onStop from binding or registering twice. It ends
	 * with a UI refresh.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;

        	// Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        	// onServiceConnected then performs the playlist reconciliation.
        	Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound so that downloads go to the shared cache, where the player finds offline copies.
        if (!cacheServiceBound) {
        	bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev712412.app984435.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    // Registration uses LocalBroadcastManager, so only broadcasts sent through the same
		    // local manager reach these receivers.
		    if (audioServiceReceiver != null)
		    	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null)
		    	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null)
		    	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connects as well; without a service it shows the stopped state
        // until the connection callback refreshes again.
        refreshPlaybackUi();
	}

	/**
	 * Publishes this playlist as the manager's current one and then asks for a save to the JSON
	 * file. The order matters, because the manager saves whatever is current.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543594.PlaylistManager.action.SAVE", null, this, Audio543594_PlaylistManager.class);
	    
		intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543594_playlist.json");
		Audio543594_PlaylistManager.setCurrentPlaylist(this.playlist);

	    startService(intent);
	}

	/**
	 * Tears down what onStart set up. It saves an expandable playlist unless the manager is
	 * already saving or expanding, cancels the cache sync, unbinds, unregisters, drops view
	 * references, and stops the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is busy, so this save does not interfere with a save or
		// expansion already running.
		if (this.playlistExpandable && !Audio543594_PlaylistManager.isSavingOrExpanding(this)) {
		 	// Save playlist
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// serviceBinding is cleared together with the bound flag so the next onStart binds again.
		if (serviceBound) {
	    	unbindService(audioServiceConnection);
	    	serviceBound = false;
	    	serviceBinding = false;
	    }
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
	    if (audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }

		// Cleared so the next lookups find views from the current layout.
		trackTitleView = null;
		seekBar = null;
	    
	    this.stopRefreshAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, so the list position is stored before rotation or exit.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Cancels the running info fetch, stops the blinker, and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For expandable playlists after the activity was stopped, an EXPANDED status triggers a new
	 * expansion, and a SAVED status triggers a load.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio543594_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// The playlist was already expanded, reload it from file
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, the same one-day value onCreate uses.
				long minimumAge = 24 * 60 * 60 * 1000; // One day
				loadPlaylist(minimumAge);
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
	 * Marks that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    retainingConfig = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    
	    // The scroll offset is captured only while the info dialog is showing; otherwise the
	    // earlier value stays in trackInfoScrollY and is not written to the bundle.
	    if (pendingTrackItem != null)
		    savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	        View scroll = trackInfoView.findViewById(R.id.scrollview);
	        if (scroll != null) {
		        trackInfoScrollY = scroll.getScrollY();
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
	    savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
	 * the permission was granted, the flow continues with the storage step for the stored action;
	 * otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps share in the action bar when enabled and the refresh item only for expandable
	 * playlists. A refresh animation requested before the menu existed starts here.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (this.shareActionEnabled) {
        	// Make sure share is shown in action bar rather than from overflow
    	    MenuItem share = menu.findItem(R.id.share);
    	    if (share != null) {
    	    	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	    	if (share != null) {
        	    	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	    	share.setIcon(R.drawable.ic_share_black_24dp);
    	    	}
    	    }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady)
	        	startRefreshAnimation();
        } else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Returns true for handled items and otherwise defers to the base class. The shuffle items
     * change the mode but still fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

    	int id = item.getItemId();
		switch (id) {
		case R.id.share:
			String listenText = "";
			// Share text comes from the service's now-playing text plus the remote uri, then from
			// describeTrack of our current item, then from LabelResolver's label.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					listenText = this.getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (listenText.length() > 0)
						listenText = listenText + " ";
					listenText = listenText + item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listenText = describeTrack(playlist.getCurrentItem());
			}
			if (listenText.length() == 0) {
				// Nothing is playing
				listenText = this.getString(R.string.listening_to, LabelResolver.getLabel(this, this.currentTrackIndex));
			}
		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, listenText);
		    startActivity(sendIntent);
			handled = true;
			break;
		// Stores the scroll position before expanding, so the rebuilt list can scroll back to it.
		case R.id.refresh:
			saveListPosition();
			this.expandPlaylist();

		    getEventName();
		    getString(R.string.Audio543594_activity_title);
		    Analytics.trackEvent("Audio", "Refresh", "Audio543594");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// The repeat items act only when a playlist exists; otherwise they go to the base class.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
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
        return handled || super.onOptionsItemSelected(item);
    }
	/**
	 * The menu item id carries the track index and the group id carries the action: 6 track info,
	 * 1 ringtone (only on devices with telephony), 2 notification sound, 3 alarm sound, 4 share.
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones need a phone
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Dispatches on the group id using the track index from the item id. Groups 11 to 19 act on
	 * downloads and playback, and Pause and Stop are sent as a single start intent after the
	 * switch. Any unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		boolean logPlay = false;
		AudioItem audioItem;

		int group = item.getGroupId();
		switch (group) {
		// showDialog(3) shows the progress dialog; its onPrepareDialog starts the fetch for
		// pendingTrackItem.
		case 6:
			if (this.playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					this.pendingTrackItem = audioItem;
					this.showDialog(3); // show the "Please wait" progress dialog
				}
			}
			break;
		// Setting a sound first needs write-settings access (API 23+); without it, the flow
		// resumes through onActivityResult. Then comes the storage permission step.
		case 1:
			if (ringtoneMenuEnabled) {
				if (!this.canWriteSettings()) {
					this.requestWriteSettingsPermission(1, trackIndex);
					break;
				}
		    	this.requestStoragePermission(1, trackIndex);
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (!this.canWriteSettings()) {
					this.requestWriteSettingsPermission(2, trackIndex);
					break;
				}
		    	this.requestStoragePermission(2, trackIndex);
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (!this.canWriteSettings()) {
					this.requestWriteSettingsPermission(3, trackIndex);
					break;
				}
		    	this.requestStoragePermission(3, trackIndex);
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String listenText = this.describeTrack(item2);
						if (listenText.length() == 0) {
							listenText = this.getString(R.string.listening_to, LabelResolver.getLabel(this, this.currentTrackIndex));
						}
					    
						shareIntent = new Intent(Intent.ACTION_SEND);
					    shareIntent.setType("text/plain");
					    shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		// Builds a PendingIntent that plays this track in the service once the download finishes,
		// with the playlist id, manager prefix, title and a PendingIntent for reloading the
		// playlist. Each PendingIntent gets its own request code from IdGenerator, so the two are
		// not merged with each other or with older ones.
		case 11: // Queue for playback
			if (this.playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// We need a pending intent here to enqueue with audioCacheService
					int downloadRequest = IdGenerator.next();
					final Playlist pl = this.playlist;
					final String title = audioItem.title;
			    	Intent innerIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY", null, this, AudioService.class);
					innerIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", trackIndex);
					innerIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
					if (pl != null)
						innerIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", pl.id);
					innerIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX", Audio543594_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						innerIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
					Intent loadIntent = Audio543594_PlaylistManager.loadIntent(this, "Audio543594_playlist.json");
			    	innerIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this, downloadRequest, innerIntent, 0);
					if (playIntent != null) {
						// Without a bound cache service, the download is requested by a start
						// intent carrying the same autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playIntent);
						} else {
			                Intent dlIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
							dlIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
							dlIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playIntent);
							startService(dlIntent);
						}
						logPlay = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Queues a plain download, with no autoplay, through the bound service or a start intent.
		case 12: // Start caching a link
			if (this.playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri);
					} else {
		                Intent dlIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						dlIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
						dlIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
						startService(dlIntent);
					}
				}
			}
			break;
		case 13: // Cancel caching a link
			if (this.playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14: // Jump to link
		case 15: // Jump to cached file
			this.playTrack(trackIndex);
			logPlay = true;
			break;
		// Acts only on the track the service is currently on in our playlist; other rows produce
		// no intent.
		case 16: // Pause
			if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {
				audioService.startIndex = 0;
		    	audioService.setAutoPlay(false);

				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;
		case 17: // Stop
			if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {
				audioService.startIndex = 0;
		    	audioService.setAutoPlay(false);

				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;
		// Setting the size to 0 marks the track as removed from the cache. If it is the current
		// track, playback is first rewound to 0 with auto-play off.
		case 18: // Remove from cache
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
			    	audioService.setAutoPlay(false);
			    	audioService.seekTo(0);

					if (this.audioCacheService != null) {
				    	audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
					}
					refresh = true;
				} else if (this.audioCacheService != null) {
			    	audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // Delete downloaded file
			if (this.playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					} else {
					    Intent deleteIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Only the Pause and Stop groups set this intent.
		if (intent != null) {
			startService(intent);
		}
		
		if (logPlay) {
		    getEventName();
		    getString(R.string.Audio543594_activity_title);
		    Analytics.trackEvent("Audio", "Play", "Audio543594");
		}
	    return true;
	}

	/**
	 * Before API 23 there is no runtime check and the answer is always true.
	 */
	private boolean canWriteSettings() {
    	boolean canWrite;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

    	return canWrite;
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
    /**
     * Stores the pending action and asks for confirmation. OK opens the system write-settings
     * screen for this package, and its result comes back to onActivityResult with code 50. Cancel,
     * dismissal and any other button clear the pending action.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    	this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;

    	DialogInterface.OnClickListener buttonClicker = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                    	pendingRequestType = -1;
                    	pendingTrackIndex = -1;
                        break;
                    	
                    case DialogInterface.BUTTON_POSITIVE:
						final int WRITE_SETTINGS_CODE = 50;
                    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    	intent.setData(Uri.parse("package:" + "com.mivorio.dev712412.app984435"));
                    	startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;
                        
                    default:
                    	pendingRequestType = -1;
                    	pendingTrackIndex = -1;
                        break;
                    }
                }
        };
    	DialogInterface.OnCancelListener cancelClicker = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	pendingRequestType = -1;
            	pendingTrackIndex = -1;
            }
    	};
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), buttonClicker, cancelClicker);
    }
    
    /**
     * Uses the action type (1 to 3) as the permission request code, so onRequestPermissionsResult
     * can map the answer back to ringtone, notification or alarm. When the permission is already
     * granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
    	this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		
		// Check if we have the correct permission
		int perm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			// Should we show an explanation?
			final Audio543594 activity = this;
			// When the platform says a rationale should be shown, a confirmation dialog comes
			// first; its OK button issues the same request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonClicker = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                            	pendingRequestType = -1;
								pendingTrackIndex = -1;
                                break;
                            	
                            case DialogInterface.BUTTON_POSITIVE:
						    	// Reads pendingRequestType rather than the parameter because the
						    	// click arrives later; both hold the same value at that point.
						    	ActivityCompat.requestPermissions(activity,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
                                break;
                                
                            default:
                            	pendingRequestType = -1;
								pendingTrackIndex = -1;
                                break;
                            }
                        }
                };
            	DialogInterface.OnCancelListener cancelClicker = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        	pendingRequestType = -1;
							pendingTrackIndex = -1;
                        }
            	};
				showConfirmDialog(this.getString(R.string.file_save_permission_request), buttonClicker, cancelClicker);
			} else {
				// No explanation needed, we can request the permission.
		    	ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// We have the correct permission, perform action
			switch (requestType) {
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
			this.pendingRequestType = -1;
			this.pendingTrackIndex = -1;
		}
    }

    /**
     * Sends the item, the playlist folder and the sound type to SetRingtoneService. It first
     * refuses when external storage is not mounted, when the index is invalid, for live streams,
     * and for ringtones on a device without telephony, showing a toast in each case.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex))
			    	audioItem = playlist.getItem(trackIndex);
				
		    	if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
					    // Set file as ringtone
						if (this.hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						    
							// The outcome is broadcast as RINGTONE_SET or ERROR, which
							// SetRingtoneReceiver listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", audioItem);
				        	intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				        	intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
		    	} else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// SD card is not currently mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }

    private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
		int resId;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return this.getString(resId);
    }
    
    /**
     * Codes 1 to 3 match the request types from requestStoragePermission and use the stored track
     * index. The pending fields are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
        	break;
        case 2:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        	}
        	break;
        case 3:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
        	break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
		pendingTrackIndex = -1;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Null counts as not new; any other value is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = (html != null && !html.equals(lastBadHtml));
		return newHtml;
	}
	/**
	 * Finishes a track-info fetch. It clears the task and pending item at once, then on the
	 * handler closes the progress dialog, fills the info fields from the item and the metadata,
	 * and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;	

		// The dialog work is posted to the handler's thread, since this method is entered from
		// fetch callbacks.
		if (this.uiHandler != null)
		this.uiHandler.post(new Runnable () {
			@Override
			public void run() {
				removeDialog(3);

	        	String nl = System.getProperty("line.separator");
		        // With real metadata, the song title goes under the item title after a blank line,
		        // and the listener and bitrate lines fill the stream section. Otherwise only the
		        // item title is used and that section stays empty.
		        if (info != null && info != TrackMetadata2.empty()) {
			        if (info.getSongTitle().length() > 0) {
			        	trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
			        } else {
			        	trackInfoTitle = audioItem.title;
			        }

			        StringBuilder end = new StringBuilder();
			        end.append(Audio543594.this.getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(nl);
			        end.append(Audio543594.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(nl);
			        end.append(Audio543594.this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl);
			        end.append(Audio543594.this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl);
			        end.append(Audio543594.this.getString(R.string.metadata_bitrate, info.bitrate));
	        		trackInfoShoutcast = end.toString();
		        } else {
			        trackInfoTitle = audioItem.title;
			    	trackInfoShoutcast = "";
		        }

		        // Artist, album and year are always cleared here, so their sections are hidden in
		        // the info dialog.
		        trackInfoArtist = "";
		        trackInfoAlbum = "";
		        trackInfoYear = "";
				trackInfoDescription = audioItem.description;

				// A fresh dialog starts scrolled to the top.
				trackInfoScrollY = 0;
		        showingTrackInfo = true;
                showDialog(2);

				// The event label depends on whether the item's uri passes isNewHtml.
				Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}
    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      switch (id) {
	    case 2:
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	        return new android.support.v7.app.AlertDialog.Builder(this)
	        		.setView(trackInfoView)
	        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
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

	    case 3:
	    	// Getting track info
	        ProgressDialog progressDialog2 = new ProgressDialog(this);

	    	progressDialog2.setMessage(Audio543594.this.getString(R.string.getting_track_info));
	    	progressDialog2.setIndeterminate(true);
	    	
	    	// Set up a listener to be notified if the user cancels the dialog
			progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
			        // Only a running task is cancelled and cleared; with no task, cancelling just
			        // closes the dialog.
			        if (trackInfoTask != null) {
			            trackInfoTask.cancel(true);
			            trackInfoTask = null;
			            pendingTrackItem = null;
						removeDialog(3);
					}
			    }
			});

            return progressDialog2;

	    default:
            return super.onCreateDialog(id);
	    }
    }
	/**
	 * For dialog 2, fills each section of the info view and hides any whose text is empty. For
	 * dialog 3, starts the fetch that matches the pending item's type.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
        if (id == 2) {
    	    // Runs only while showingTrackInfo is set; its OK and cancel listeners clear it, and
    	    // saved state restores it.
    	    if (showingTrackInfo && trackInfoView != null) {
		        TextView titleView = trackInfoView.findViewById(R.id.title_text);
		        if (titleView != null) {
		       		titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		        }

		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistView = trackInfoView.findViewById(R.id.artist_text);
		    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    		if (artistHeading != null)
		    			artistHeading.setVisibility(View.VISIBLE);
			    	if (artistLine != null)
			    		artistLine.setVisibility(View.VISIBLE);
			        if (artistView != null) {
			        	artistView.setText(trackInfoArtist);
			        	
			        	artistView.setVisibility(View.VISIBLE);
			        }
		    	} else {
		    		if (artistHeading != null)
		    			artistHeading.setVisibility(View.GONE);
			    	if (artistLine != null)
			    		artistLine.setVisibility(View.GONE);
			        if (artistView != null) {
			        	artistView.setVisibility(View.GONE);
			        }
		    	}
		    	
		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView albumView = trackInfoView.findViewById(R.id.album_text);
		    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    		if (albumHeading != null)
		    			albumHeading.setVisibility(View.VISIBLE);
			    	if (albumLine != null)
			    		albumLine.setVisibility(View.VISIBLE);
			        if (albumView != null) {
			        	albumView.setText(trackInfoAlbum);
			        	
			        	albumView.setVisibility(View.VISIBLE);
			        }
		    	} else {
		    		if (albumHeading != null)
		    			albumHeading.setVisibility(View.GONE);
			    	if (albumLine != null)
			    		albumLine.setVisibility(View.GONE);
			        if (albumView != null) {
			        	albumView.setVisibility(View.GONE);
			        }
		    	}

		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView yearView = trackInfoView.findViewById(R.id.year_text);
		    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    		if (yearHeading != null)
		    			yearHeading.setVisibility(View.VISIBLE);
			    	if (yearLine != null)
			    		yearLine.setVisibility(View.VISIBLE);
			        if (yearView != null) {
			        	yearView.setText(trackInfoYear);
			        	
			        	yearView.setVisibility(View.VISIBLE);
			        }
		    	} else {
		    		if (yearHeading != null)
		    			yearHeading.setVisibility(View.GONE);
			    	if (yearLine != null)
			    		yearLine.setVisibility(View.GONE);
			        if (yearView != null) {
			        	yearView.setVisibility(View.GONE);
			        }
		    	}

		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (shoutcastHeading != null)
		        		shoutcastHeading.setVisibility(View.VISIBLE);
		        	if (shoutcastLine != null)
		        		shoutcastLine.setVisibility(View.VISIBLE);
			        if (shoutcastView != null) {
			        	shoutcastView.setText(trackInfoShoutcast);

			        	shoutcastView.setVisibility(View.VISIBLE);
			        }
		        } else {
		    		if (shoutcastHeading != null)
		    			shoutcastHeading.setVisibility(View.GONE);
			    	if (shoutcastLine != null)
			    		shoutcastLine.setVisibility(View.GONE);
			        if (shoutcastView != null) {
			        	shoutcastView.setVisibility(View.GONE);
			        }
		        }

		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (descriptionHeading != null)
		        		descriptionHeading.setVisibility(View.VISIBLE);
		        	if (descriptionLine != null)
		        		descriptionLine.setVisibility(View.VISIBLE);
			        if (descriptionView != null) {
			       		descriptionView.setText(trackInfoDescription);
			        	descriptionView.setVisibility(View.VISIBLE);
				        // The scroll is posted so it runs after the text is laid out; scrolling
				        // before layout would be clamped.
				        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
				        if (scrollView != null)
				        	scrollView.post(new Runnable() {
	                            @Override
	                            public void run() {
	                                scrollView.scrollTo(0, trackInfoScrollY);
	                            }
				        	});
			        }
		        } else {
		    		if (descriptionHeading != null)
		    			descriptionHeading.setVisibility(View.GONE);
			    	if (descriptionLine != null)
			    		descriptionLine.setVisibility(View.GONE);
			        if (descriptionView != null) {
			       		descriptionView.setVisibility(View.GONE);
			        }
		        }
		    }
        } else if (id == 3) {
        	// A null pending item posts the unavailable handler and logs an error.
        	final AudioItem audioItem = this.pendingTrackItem;
    		if (audioItem != null) {
    			if (audioItem.type.isLiveStream()) {
        			// A live stream is queried with StreamInfoTask2 only when its uri passes
        			// isNewHtml. Otherwise an empty info dialog is shown at once without a network
        			// request.
        			if (isNewHtml(audioItem.uri)) {
        				this.pendingTrackItem = audioItem;
        				StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio543594TrackInfoDownloadListener(this, audioItem));
        				this.trackInfoTask = streamTask;
        				streamTask.execute(new String[]{audioItem.uri});
        				return;
    				}
    				this.showTrackInfo(audioItem, TrackMetadata2.empty());
    				return;
        		}
    			this.pendingTrackItem = audioItem;
				MetadataCallback callback = new Audio543594TrackInfoMetadataCallback(this, audioItem);
				// Asset items are read from the APK's assets through a file descriptor, and
				// everything else goes through StreamInfoTask. Both report to the metadata
				// callback.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.trackInfoTask = assetTask;
					try {
						String filename = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder prefixes the asset path; for example, folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
					} catch (IOException e1) {
						e1.printStackTrace();

						// If the asset cannot be opened, the task and pending item are cleared and
						// the fallback runnable is posted, so the progress dialog does not wait
						// forever.
						this.trackInfoTask = null;
						this.pendingTrackItem = null;
						if (uiHandler != null)
							uiHandler.post(new Audio543594TrackInfoFallbackRunnable(this, audioItem));
					}
					return;
				}
				StreamInfoTask streamTask = new StreamInfoTask(callback);
				this.trackInfoTask = streamTask;
				streamTask.execute(new String[]{audioItem.uri});
				return;
    		}
			// No pending item, for example after recreation without one saved: the progress dialog
			// is closed with a toast and the failure is logged.
			if (uiHandler != null)
        		uiHandler.post(new Audio543594TrackInfoUnavailableRunnable(this));
        	Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
    }
    /**
     * Ticks the shuffle and repeat submenu items that match the modes from getShuffleMode and
     * getRepeatMode, so the menu shows the saved preferences. A repeat mode other than ONE_TRACK
     * or ALL_TRACKS ticks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Checkmark the shuffle option
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if (menuItem != null) {
	    	SubMenu subMenu = menuItem.getSubMenu();
	    	if (subMenu != null) {
		    	int item = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		    	MenuItem checked = subMenu.findItem(item);
		    	if (checked != null)
		    		checked.setChecked(true);
	    	}
    	}

    	// Checkmark the repeat option
    	menuItem = menu.findItem(R.id.repeat_mode);
    	if (menuItem != null) {
	    	SubMenu subMenu = menuItem.getSubMenu();
	    	if (subMenu != null) {
		    	Playlist.RepeatMode repeat = this.getRepeatMode();
		    	int item = R.id.repeat_mode_off;
		    	switch (repeat) {
		    	case ONE_TRACK:
		        	item = R.id.repeat_mode_single;
		    		break;
		    	case ALL_TRACKS:
		        	item = R.id.repeat_mode_all;
		    		break;
		    	default:
		    		break;
		    	}

		    	MenuItem checked = subMenu.findItem(item);
		    	if (checked != null)
		    		checked.setChecked(true);
	    	}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
}
