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
 * Receives the adapter's row clicks and context-menu requests and the control bar's button clicks.
 * All of them act on the same playlist and service fields, so a row click and a play-button click
 * reach the service through the same intents.
 */
public class Audio543608 extends MivorioActivity
implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {

	/**
	 * Assigned in onCreate before any other method runs. updateControls, playTrack, onClick and
	 * the service receiver call getAdapter() on it without a null check, so it must stay non-null
	 * for the activity's lifetime.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used by restoreListPosition and saveListPosition to scroll to, and to record, the first
	 * fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
	 * them, so every broadcast handled here arrives only between those two callbacks.
	 */
	private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only while registered; onStart checks for null before registering, which keeps a
     * second onStart from registering a duplicate receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and cleared in onStop, so a reconciliation pass never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for the track-info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the reading position.
     */
    private View trackInfoView;

    /**
     * Cached view lookups; each setter finds its view lazily. onStop and playTrack clear
     * titleView, and onStop clears seekBar, so they are looked up again after the layout may have
     * changed.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * One Toast reused by showToast, so rapid taps on the shuffle or repeat indicator replace the
     * message instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingAction trackInfoRequest;

    /**
     * True from the moment bindService is called until onStop sees a bound service; onStart and
     * playTrack check it so a pending bind is not requested twice.
     */
    private boolean bindRequested;
    private boolean cacheBound;
    /**
     * This screen's own playlist. It may be a different object from the one the service holds;
     * isPlayingCurrentPlaylist compares the two with isSamePlaylist, and many controls act only
     * when they match.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceRef in onServiceConnected. onServiceDisconnected clears only
     * serviceBound, so this field keeps its last value until onDestroy sets it to null.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection is made; its callers check for null first and fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and several branches compare it with R.string.no_track to decide
     * whether to overwrite it.
     */
    private String statusText;
    /**
     * Control whether the options menu keeps the share item and whether the row context menu
     * offers sharing.
     */
    private boolean showShareMenu = true, showShareContext = true;
    private int backgroundColor;
    /**
     * Initial value is replaced by applyThemeColors during onCreate; it tints the play, pause,
     * prev and next buttons, the time labels and the title.
     */
    private int iconColor = -536870913;
    /**
     * Tints the shuffle indicator in SEQUENTIAL mode and the repeat indicator in OFF mode, while
     * iconColor marks SHUFFLE, ONE_TRACK and ALL_TRACKS.
     */
    private int activeIconColor = -536870913;
    private boolean showRingtoneItem = true, showNotificationItem = true, showAlarmItem = true;
    private static boolean ready = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted through it run on
     * that thread's looper. showTrackInfo and the track-info fallbacks post their dialog work
     * through it instead of touching dialogs in place.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable shows the current-time label when titleVisible is true and hides it otherwise,
     * then flips the flag, so successive runs make the label blink. It is started when the service
     * reports Paused for this playlist and stopped by stopBlinking.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Shared by all instances; shouldShowAds asks it whether ads are allowed for this screen.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    /**
     * Passed to LabelResolver.getLabel to build a share message when the track description comes
     * out empty.
     */
    int selectedIndex = -1;

    /**
     * When the options menu does not exist yet, refreshMenuItem is null, so the request is
     * remembered in progressWhenReady and onCreateOptionsMenu expands the item once it is found.
     * Otherwise the action view is expanded at once and the flag is cleared.
     */
    private void expandRefreshAction() {
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the refresh action view and clears progressWhenReady, so a menu created later will
     * not expand it again.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service's state. The seek bar is looked up again on every
     * call. If the service plays this screen's playlist, the seek bar is enabled and, once the
     * track is prepared, its max and progress come from duration and position. Otherwise every
     * control is reset to 0:00, the no-track title and the play button.
     */
    private void updateControls() {
    	seekBar = (SeekBar)(findViewById(R.id.seekbar));
    	if (seekBar != null) {
    		int max = 0;
    		int progress = 0;
    		// Only the service's own playlist counts; a service playing another list leaves this
    		// screen's bar reset in the else branch.
    		if (audioService != null && isPlayingCurrentPlaylist()) {
    			max = 0;
	    		progress = 0;
    			seekBar.setEnabled(true);
            	if (audioService.isPrepared()) {
            		max = audioService.getDuration();
            		seekBar.setMax(max);
            		// The now-playing text is taken only when no title is shown or the title reads
            		// no_track, so a message already set, such as an error text from a broadcast,
            		// is kept.
            		if (titleView == null || statusText == null ||
            				statusText.equals(getString(R.string.no_track))) {
            			setTrackTitle(audioService.getNowPlayingText());
            		}
            		progress = audioService.getPosition();
                	// A position of -1 means the service could not report one; the bar then shows
                	// 0 and 0:00 instead of a negative time.
                	if (progress != -1) {
                		seekBar.setProgress(progress);
                		setCurrentTime(TimeFormatter.format(progress));
                	}
                	else {
                		seekBar.setProgress(0);
                		setCurrentTime("0:00");
                	}
                	// progress is reused here to hold the duration for the total-time label, with
                	// -1 again shown as 0:00.
                	progress = audioService.getDuration();
                	setTotalTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                	if (audioService.isPlaying()) {
            			// Starts the one-second poll; progressUpdater posts itself again while the
            			// service keeps playing.
            			seekBar.postDelayed(progressUpdater, 1000);
                	}
            	}
            	else {
            		seekBar.setProgress(0);
            	}
                // A fresh listener is set on every call. Changes made by setProgress arrive with
                // fromUser false and are ignored, so only drags by the user reach seekTo.
                seekBar.
                setOnSeekBarChangeListener(
                		new SeekBar.OnSeekBarChangeListener()
                		{
                			@Override public void onProgressChanged(SeekBar seek,
                					int progress, boolean fromUser) {
                				if (fromUser) {
                					if (audioService != null) {
	                					// The drag moves playback only when the service plays this
	                					// list; the time label follows the thumb either way.
	                					if (isPlayingCurrentPlaylist()) {
	                						audioService.seekTo(progress);
	                					}
	                					setCurrentTime(TimeFormatter.format(progress));
                					}
                				}
                			}
                			@Override public void onStopTrackingTouch(SeekBar seek) { }
                			@Override public void onStartTrackingTouch(SeekBar seek) { }
                		}
                );
                // The argument is whether the service is playing; updatePlayPauseButtons shows
                // pause while playing and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
        	}
        	else {
        		seekBar.setEnabled(false);
        		seekBar.setProgress(0);
                updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Refreshes every row so per-track play indicators are cleared along with the
				// controls.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
                    adapter.notifyDataSetChanged();
				}
    		}
    	}
    }
    /**
     * Flag flipped by the blink runnable; starting at false means the first run hides the
     * current-time label.
     */
    private boolean titleVisible = false;

    /**
     * Polls the service position once a second while playing: it updates the bar and the label,
     * then posts itself again after 1000 ms. When playback stops it does not repost, which ends
     * the chain; a -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
    		if (audioService != null && seekBar != null) {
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
    	}
    };

    private boolean serviceBound = false;

    /**
     * Both callbacks run when binding completes or the service goes away. On connection the
     * service is stored, controls refreshed and blinking resumed if this list is paused. Then the
     * two playlists are reconciled: a non-empty service list that isSamePlaylist with ours
     * replaces our object, while an empty or missing service list is replaced by ours. Finally any
     * pending auto play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
    	@Override public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()
            		&& audioService.getState() == AudioService.PlaybackState.Paused) {
            	if (blinkTask != null) {
            		blinkTask.start();
            	}
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // Adopting the service's instance keeps the list's current index and play
                    // state identical to what the service is actually playing.
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                else {
                    // The service had no tracks, so it takes this screen's list but starts at
                    // index 0 with auto play off and does not begin playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is reset
                // after use so a later reconnection does not start the track again;
                // autoPlayPending plays index 0 instead when no explicit track was asked for.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed after reconciliation so they reflect the saved modes rather
            // than defaults.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
     
        @Override public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still refers to the old service object, so
            // callers that test audioService for null still pass.
            serviceBound = false;
        }
    };

    /**
     * On connection the shared cache file is selected first, then this screen's own cache file is
     * loaded and merged; the same order is needed on every reconnection. A disconnect clears
     * cacheBound and any pending track-info request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio543608_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoRequest = null;
        }
    };

/**
 * Does nothing until currentTimeView has been found. Forcing VISIBLE is needed because the timer
 * can stop at a moment when the label is hidden.
 */
private void stopBlinking() {
	if (blinkTask != null && currentTimeView != null) {
		blinkTask.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}

    /**
     * Builds the share text for one item as title, then a parenthesised list of album, artist and
     * year (the year field is the third part), then the uri for remote items. Example: title
     * "Song", album empty, artist "Band", year "1999", local item gives "Song (Band, 1999)". A
     * track with no title contributes its uri instead. The result is wrapped in
     * R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
    	StringBuilder builder = new StringBuilder();
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
    			String album = item.album;
    			String artist = item.artist;
    			String performer = item.year;
                String authorString = item.uri;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasPerformer = performer != null && performer.length() > 0;
    			// The parentheses appear only when at least one of the three parts is non-empty,
    			// so a bare title never ends with "()".
    			if (hasAlbum || hasArtist || hasPerformer) {
    				builder.append(title);
    				builder.append(" (");
    				if (hasAlbum) {
    					builder.append(album);
    					if (hasArtist) {
    						builder.append(", ");
        					builder.append(artist);
    					}
    					if (hasPerformer) {
    						builder.append(", ");
        					builder.append(performer);
    					}
    				}
    				else if (hasArtist) {
    					builder.append(artist);
    					if (hasPerformer) {
    						builder.append(", ");
        					builder.append(performer);
    					}
    				}
    				else if (hasPerformer) {
    					builder.append(performer);
    				}
					builder.append(")");
					// Remote items carry their uri after the closing parenthesis so the shared
					// text includes a link to the stream or file.
					if (item.isRemote()) {
                        builder.append(' ');
                        builder.append(authorString);
                    }
                }
                else if (item.isRemote()) {
                    builder.append(title);
                    builder.append(' ');
                    builder.append(authorString);
                }
                else {
                    builder.append(title);
                }
            }
            else {
            	// An untitled item falls back to its uri; a null item leaves the builder empty.
            	String play = item.uri;
            	if (play != null && play.length() > 0) {
            		builder.append(item.uri);
            	}
            }
        }
        // The builder text is always passed through R.string.listening_to, even when it is empty.
        return getString(R.string.listening_to, builder.toString());
    }
    
    /**
     * Asks Audio543608_PlaylistManager to load the saved JSON playlist file, passing maxAgeMs as
     * its MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
		Intent loadIntent = new Intent("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.action.LOAD", null, this,
				Audio543608_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543608_playlist.json");
		loadIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
    }
    
    /**
     * Text shown by the track-info dialog. onSaveInstanceState stores these fields and onCreate
     * restores them, so an open dialog survives recreation with the same contents.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
    			    trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description; captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
     * a fetch was under way, and onCreate then loads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch; cancelled by the progress dialog's cancel handler and by onDestroy, and
     * cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml, saved and restored with the instance state. Being volatile, a write
     * made on another thread is seen by the UI thread.
     */
    volatile String lastBad7Html;

    /**
     * Fills the dialog fields for one item. Metadata that is null or the shared empty() instance
     * counts as none. With metadata, a non-empty song title is added after a blank line, e.g.
     * "Radio X" and "Hit" give "Radio X", a blank line, then "Hit", and the station block lists
     * status, listeners, peak, maximum and bitrate on separate lines. Album, artist and year are
     * cleared, so onPrepareDialog hides those sections.
     */
    private void replaceDialogInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        String shoutcast = "";
        // A null or empty() metadata counts as no stream data; the title is then the item title
        // alone.
        boolean isIcecast = metadata != null && metadata != TrackMetadata2.empty();
        if (isIcecast) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    audioItem.title + eol + eol + metadata.getSongTitle()
                    : audioItem.title;
            // A status of 0 selects the offline text; any other value selects online.
            shoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + eol
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + eol
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + eol
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called with fetch results. It clears the running task and the pending item first, so a
     * recreation after this point does not start the fetch again, then posts the dialog switch to
     * the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    	if (handler != null) {
    		handler.post(
	            new Runnable() {
	            	@Override
	            	public void run() {
	            		// Drops the progress dialog before the info fields are filled and the info
	            		// dialog is shown, so the two managed dialogs are not open together.
	            		removeDialog(DIALOG_GET_TRACK_INFO);
                        replaceDialogInfo(audioItem, metadata);
	                	// A new result always opens at the top, unlike a restored dialog, which
	                	// keeps the saved offset.
	                	trackInfoScrollY = 0;
	                	showingTrackInfo = true;
	                	showDialog(DIALOG_SHOW_TRACK_INFO);
                        // The event label records whether the item's uri differs from the last
                        // failed probe.
                        Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(audioItem.uri)? "Valid 7.html" : "Invalid 7.html" );
					}
	            }
    		);
    	}
    }

    /**
     * Sets the shuffle indicator's icon and tint for a mode: SEQUENTIAL and any other value reset
     * the icon and use activeIconColor, while SHUFFLE keeps the current icon and uses iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both this screen's list and the service's list, refreshes the
     * indicator, saves the mode and shows the optional toast. The service's list is shuffled only
     * when its order differs from the freshly shuffled local one, for example not when both fields
     * hold the same object, so one list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !current.hasSameOrder(playlist) : true)) {
                current.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored by enum name under PLAYLIST_MODE and read back by loadShuffleMode; commit()
        // writes synchronously, so the next getShuffleMode already sees the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast; the options-menu path passes null for exactly
        // that reason.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the repeat indicator's icon and tint: ONE_TRACK uses the repeat-one icon, OFF and any
     * other value use activeIconColor, and ONE_TRACK and ALL_TRACKS use iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    // The second setColorFilter call replaces this one, so the ALL_TRACKS icon
                    // ends up tinted with iconColor.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a repeat mode to the service first, then to this screen's list, refreshes the
     * indicator and stores the mode under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * Set to false in onCreate. When true, the audio connection and refreshList play index 0 once
     * and then clear it.
     */
    private boolean autoPlayPending;

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * with back or outside touch calls only cancelListener, so both listeners must clear any
     * pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The argument means "playing": it counts only when the service plays this screen's list.
     * Playing shows the pause button and hides play; otherwise the reverse. Both buttons are found
     * lazily.
     */
    private void updatePlayPauseButtons(boolean animate) {
    	if (animate == true && isPlayingCurrentPlaylist()) {
    		animate = true;
    	}
    	else {
    		animate = false;
    	}
		if (playButton == null) {
        	playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (animate) {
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
    		if (animate) {
		    	pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
		    	pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Requires a cache service and a non-empty file name; the file path comes from the cache
     * service and is checked for existence on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null path or for the last URL whose probe failed.
     */
    private boolean isNewHtml(String path) {
        return path != null && !path.equals(lastBad7Html);
    }

    /**
     * Background pass that reconciles cache entries for every playlist item with the files on disk
     * and with what the service is playing, returning whether any entry changed. doInBackground
     * reads the outer activity's fields through activity, so that field must be assigned before
     * execute().
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio543608 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // cacheUsable decides whether cached files may be trusted at all; cacheEnabled
                // only decides whether queued items are re-enqueued.
                final boolean cacheUsable = CacheSettings.isCacheEnabled();
                boolean cacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another list is playing, the current item becomes AudioItem.empty(), so
                    // isCurrent is computed against an empty item instead of a playing one.
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // The loop checks isCancelled on each item so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem audioItem =  activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath =  audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem item = activity.cacheService.getItem(filePath);
                                // An entry marked cached whose file is gone, or any cached entry
                                // while caching is unusable, loses its cached flag.
                                if (item.cached) {
                                    boolean ok = cacheUsable;
                                    if (ok) {
                                        ok = false;
                                        if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getItemPath(item.fileName));
                                            ok = file != null && file.exists();
                                        }
                                    }
                                    if (!ok) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = cacheUsable;
                                    if (ok) {
                                        ok = false;
                                        if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getItemPath(item.fileName));
                                            ok = file != null && file.exists();
                                        }
                                    }
                                    if (ok) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued items are handed back to the download queue only while
                                // auto download is enabled. Live streams and local items are never
                                // enqueued.
                                if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                         || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingList || !isCurrent) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state is rewritten on every pass, whether or not
                            // the cache had an entry, so changed is true whenever the service is
                            // playing or paused on it.
                            if (playingList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem audioItem =  activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath =  audioItem.uri;
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem item = activity.cacheService.getItem(filePath);
                                if (item.cached) {
                                    if (!(cacheUsable && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null && activity.cacheService == null) {

            }
            // Boolean result read by onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * plays this screen's list, so events about another list never touch this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev712412.app984435.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.STATE");
                int player = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null extra or an unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                // Preparing: shows the new title, switches to the pause button and resets the bar
                // to the start.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                }
                break;
                // Stopped: resets position and buttons and clears the title, unless the title
                // already reads no_track.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                }
                break;
                // Playing: updateControls rereads duration and position and restarts the
                // one-second poll.
                case Playing: {
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                }
                break;
                // Paused: shows the play button and starts blinking the current time.
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
                break;
                }
                // After any state change the rows are refreshed so per-track play states match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and label to the position sent in the broadcast, defaulting to 0
                // when the extra is missing.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev712412.app984435.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and a title other than no_track is shown, which matches the title
                // clearing in the Stopped case.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                         && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    value = "";
                }
                setTrackTitle(value);
            }
            else if ("com.mivorio.dev712412.app984435.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev712412.app984435.broadcast.ERROR".equals(action)) {
                // Shows the service's error message in place of the track title; a missing message
                // leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

/**
 * needRefreshAction decides whether the refresh menu item is kept; progressWhenReady remembers an
 * expand request made before the menu existed. Both are saved across recreation.
 */
private boolean progressWhenReady, needRefreshAction;
/**
 * Set by onCreateOptionsMenu, and null while the menu is absent or has no refresh item.
 */
private MenuItem refreshMenuItem;
/**
 * True when the playlist comes from Audio543608_PlaylistManager; it gates saving in onStop and
 * reloading in onRestart.
 */
private boolean playlistExpandable;

/**
 * Preferences file for shuffle and repeat modes, separate from the getPreferences file that holds
 * the list position; mode 0 is MODE_PRIVATE.
 */
private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev712412.app984435.AudioActivity", 0);
}
/**
 * Returns the saved repeat mode. loadRepeatMode falls back to OFF when no value is stored, so the
 * playlist and service fallbacks below run only when no preferences object is returned.
 */
private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
        else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        }
        else {
            repeatMode =  Playlist.RepeatMode.OFF;
        }
    }
    return repeatMode;
}

/**
 * Same lookup order for the shuffle mode, with SEQUENTIAL as the saved-value default.
 */
private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        }
        else {
            shuffleMode =  Playlist.ShuffleMode.SEQUENTIAL;
        }
    }
    return shuffleMode;
}

/**
 * Parses the stored enum name; a missing key gives OFF, and a stored name that is not a RepeatMode
 * makes valueOf throw IllegalArgumentException.
 */
private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode value = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
        value = Playlist.RepeatMode.valueOf
                (prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return value;
}

private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode value = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
        value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return value;
}

/**
 * Scrolls to the row index saved by saveListPosition, or to row 0 when none was saved.
 */
private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
        int listIndex = 0;
        listIndex = prefs.getInt("listIndex", listIndex);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }
}

/**
 * Saves the first fully visible row, using 0 when none is fully visible (-1). It also records the
 * playlist's player state and current index in the same commit.
 */
private void saveListPosition() {
    if (layoutManager != null) {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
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
 * The save intent carries only the file name, so the playlist itself is handed over through the
 * manager's static setCurrentPlaylist before the service starts.
 */
private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.action.SAVE", null,
            this, Audio543608_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME", "Audio543608_playlist.json");
    Audio543608_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
}

/**
 * Creates the adapter on first use and afterwards swaps in the current playlist, then restores the
 * scroll position and handles pending auto play. Auto play runs only when the service is stopped,
 * or paused on a different list, so a playing service or a paused session of this list is never
 * interrupted.
 */
private void refreshList() {
    if (recyclerView == null) {
        return;
    }
    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio543608));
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
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
            // !samePlaylist).
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            // The requested track is cleared even when it was not played, so the request is used
            // at most once.
            autoPlayTrack = -1;
        }
        else {
            // Without a pending request the method returns here, leaving autoPlayPending
            // untouched.
            if (!autoPlayPending) {
                return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }
}

/**
 * Gives the service a freshly loaded playlist while keeping its position and play state. When the
 * service's list is not the object held in playlist, a different playlist makes this return
 * without changes; otherwise the service's current index is kept if it still points at the playing
 * item, or the playing item is looked up in the new list by item and then by uri. Example: service
 * at index 2 on the playing item sets index 2 in the new list.
 */
private void updateServicePlaylist(Playlist updated) {
    if (audioService != null && updated != null) {
        Playlist prev = audioService.getPlaylist();
        if (prev != null) {
            Playlist.prepare();
            if (!prev.isIdentical(playlist)) {
                // different playlists
                if (!prev.isSamePlaylist(updated)) {
                    return;
                }
                int positionBefore = prev.getCurrentIndex();
                if (positionBefore == -1
                        || !AudioItem.areSame(prev.getItem(positionBefore),
                        audioService.getCurrentItem())) {
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null) {
                        positionBefore = updated.indexOf(playing);
                        if (positionBefore == -1) {
                            positionBefore = updated.indexOfUri(playing.uri);
                        }
                    }
                    else {
                        positionBefore = -1;
                    }
                }
                // An index of -1 or outside the new list leaves the new list's current index as it
                // was.
                if (updated.isValidIndex(positionBefore)) {
                    updated.setCurrentIndex(positionBefore);
                }
            }
            // keep the play state the service already has
            updated.playerState = audioService.getState();
        }
        audioService.setPlaylist(updated);
        audioService.startIndex = 0;
    }
}

/**
 * True only when both sides exist and the service holds the same playlist as this screen, by
 * isSamePlaylist rather than object identity.
 */
private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
}

/**
 * Before API 23 WRITE_SETTINGS is granted at install time, so only newer versions need the runtime
 * check.
 */
private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
}

/**
 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
 * counts as having phone service.
 */
private boolean hasPhoneService() {
    boolean hasService = false;
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        hasService = true;
    }
    return hasService;
}

private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

/**
 * Returns "audio_event".
 */
private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
}

/**
 * Records the text in statusText even when the view is not found, so it is still saved with the
 * instance state.
 */
private void setTrackTitle(String title) {
	statusText = title;
	if (titleView == null) {
		titleView = findViewById(R.id.track_title);
	}
	if (titleView != null) {
		titleView.setText(title);
	}
}

private void setCurrentTime(String title) {
	if (currentTimeView == null) {
		currentTimeView = findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(title);
	}
}

private void setTotalTime(String title) {
	if (totalTimeView == null) {
		totalTimeView = findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
		totalTimeView.setText(title);
	}
}

/**
 * Moves the local list to index, gives the whole list to the service with auto play off and sends
 * its play action with TRACK_INDEX. The item is looked up through the adapter, so with no adapter
 * or no item at that position nothing is sent although the local index has moved. If the service
 * is not yet bound, the same intent is used to bind it; otherwise the controls are refreshed.
 */
private void playTrack(int index) {
    Playlist p = playlist;
    if (p != null) {
        p.setCurrentIndex(index);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	AudioItem item = adapter != null ? ((PlaylistAdapter)adapter).getItem(index) : null;
	if (item != null && audioService != null) {
        audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
	    serviceIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", index);
		startService(serviceIntent);
		// Forces the next setTrackTitle to look the title view up again.
		titleView = null;
	    if (!serviceBound) {
	    	// start service and connect to it
	        bindRequested = true;
	        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
	    else {
	    	// already connected, so set visibility of controls
	    	updateControls();
	    }
	}
}

/**
 * Maps the three RingtoneManager types to their display names; any other value throws
 * IllegalArgumentException.
 */
private String ringtoneTypeName(int ringtoneType) {
    int resourceId;
    switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(resourceId);
}

/**
 * Checks, in order, mounted external storage, a playlist, a valid index and a non-live item, then
 * hands the item, folder and type to SetRingtoneService. Only TYPE_RINGTONE also needs phone
 * service, so a device without telephony can still set a notification or alarm sound. Each failed
 * check shows its own long toast.
 */
private void setAsRingtone(int position, int ringtoneType) {
    boolean canSet = isStorageMounted();
    if (canSet) {
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (hasPhoneService() || !(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    else {
        String message = getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}

/**
 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, as the switches below show.
 * Both values survive the permission and settings dialogs; -1 means no request is pending.
 */
private int pendingRequestCode = -1, pendingTrackIndex = -1;

/**
 * Stores the pending request first, because onRequestPermissionsResult reads pendingTrackIndex
 * rather than its own arguments. If storage permission is already granted, the matching ringtone
 * type is set at once and the pending values are cleared.
 */
private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
        // When the system asks for a rationale, a confirmation comes first: OK requests the
        // permission with the stored code, while Cancel, any other button or dismissal clears the
        // pending request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Audio543608.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, cancelListener);
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }
    else {
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}

/**
 * Shows a confirmation, and on OK opens the system screen for granting WRITE_SETTINGS to this
 * package with request code 50; onActivityResult continues from there. Cancel or dismissal clears
 * the pending request.
 */
private void requestSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // Need WRITE_SETTINGS, so show the settings activity
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev712412.app984435"));
                    startActivityForResult(intent, 50);
                }
                break;
                case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
                default: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
}

/**
 * Request code 50 is the return from the WRITE_SETTINGS screen: when the permission is now granted
 * and a request is pending, the flow continues with the storage permission step; otherwise the
 * pending request is dropped. Every result also reaches super.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
        case 50: {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Acts only on the first grant result for codes 1 to 3, using the stored pendingTrackIndex. The
 * pending values are cleared after every result, including codes handled by super.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                       int[] grantResults) {
    switch (requestCode) {
        case 1: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;
        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;
        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
}

/**
 * A screenColor of -1 leaves the control bar's background unchanged; the text color is passed on
 * to applyThemeColors, where -1 means "take it from the toolbar theme".
 */
@Override
protected final void applyColors(int screenColor, int textColor) {
	if (screenColor != -1) {
        backgroundColor = screenColor;
        LinearLayout layout = (LinearLayout)(findViewById(R.id.music_controls));
        if (layout != null) {
            layout.setBackgroundColor(backgroundColor);
        }
    }
    applyThemeColors(textColor);
}

/**
 * Chooses iconColor from the argument or, for -1, from the toolbar theme's text color when that
 * theme attribute resolves; otherwise the current iconColor stays. activeIconColor starts equal to
 * it and is replaced by the theme's secondary color when the toolbar theme exists. Both are then
 * applied to every control view found.
 */
private void applyThemeColors(int textColor) {
    if (textColor == -1) {
        // grab icon color from the toolbar theme first
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
			int textOrIconColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
            iconColor = textOrIconColor;
        }
    }
    else {
        iconColor = textColor;
    }
    activeIconColor = iconColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
        activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                iconColor);
    }
    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
        playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView stopView = findViewById(R.id.pause);
    if (stopView != null) {
        stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    // These locals shadow the cached fields, so this method tints the views without changing the
    // lazily cached references.
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null) {
        titleView.setTextColor(iconColor);
    }
    TextView currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null) {
        currentTimeView.setTextColor(iconColor);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
        prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
        nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
        shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
        repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null) {
        totalTimeView.setTextColor(iconColor);
    }
}

/**
 * Each entry's group id encodes the action and its item id carries the row position, which
 * onContextItemSelected reads back. Track info is offered only for a real item, and the ringtone
 * entry also needs phone service.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	if (playlist != null && playlist.isValidIndex(position)) {
	    AudioItem item = playlist.getItem(position);
	    if (item != null) {
	        menu.setHeaderTitle(item.title);
    	    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    }
	    else {
	        menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    if (showRingtoneItem && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
	    if (showNotificationItem) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
	    if (showAlarmItem) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
	    if (showShareContext) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
	}
}

/**
 * The group id selects the action and the item id is the row; an item id of -1 is left to super.
 * For ringtone, notification and alarm, API 23 and later first go through the WRITE_SETTINGS step
 * when it is missing, then the storage permission step.
 */
@Override
public boolean onContextItemSelected (MenuItem item)
{
	Intent intent = null;
	int position = item.getItemId();
	if (position == -1) {
		return super.onContextItemSelected(item);
	}
	boolean handled = true;
	switch (item.getGroupId()) {
		case 1:
			if (showRingtoneItem) {
				if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
					requestSettingsPermission(1, position);
				}
				else {
					requestStoragePermission(1, position);
				}
			}
		break;
		case 2:
			if (showNotificationItem) {
				if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
					requestSettingsPermission(2, position);
				}
				else {
					requestStoragePermission(2, position);
				}
			}
		break;
		case 3:
			if (showAlarmItem) {
				if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
					requestSettingsPermission(3, position);
				}
				else {
					requestStoragePermission(3, position);
				}
			}
		break;
		case 4:
			if (showShareContext) {
				String error = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						String s = describeTrack(audioItem);
						// The label-based message is used only when describeTrack returns empty
						// text.
						String message = s.length() == 0 ? 
								getString(R.string.listening_to,
											LabelResolver.getLabel(this, selectedIndex))
										: s;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else {
						error = getString(R.string.error_could_not_get_selected_item);
					}
				}
				else {
					error = getString(R.string.error_no_playlist);
				}
				if (error != null) {
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
		break;
    // The pending item must be set before showDialog, because onPrepareDialog reads it to start
    // the fetch.
    case 6: // Track Info
        if (playlist != null) {
            final AudioItem item1 =  playlist.getItem(position);
            if (item1 != null) {
                pendingTrackInfoItem = item1;
                showDialog(DIALOG_GET_TRACK_INFO);
            }
        }
	break;
	// Download then play: a play PendingIntent for AudioService, carrying the track index,
	// playlist id, manager prefix, title and a nested PendingIntent for the playlist load, is
	// given to the cache service. Each PendingIntent gets a fresh IdGenerator request code,
	// because intents that differ only in extras would otherwise resolve to the same
	// PendingIntent.
	case 11: // Download
		if (playlist != null) {
			AudioItem audioItem =  playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                int requestCode = IdGenerator.next();
                Playlist current = playlist;
                String title = audioItem.title;
				Intent playIntent = new Intent("com.mivorio.dev712412.app984435.audio.action.PLAY",
                        null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
				if (current != null) {
					playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_ID", current.id);
				}
				playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_MANAGER_PREFIX",
						Audio543608_PlaylistManager.getPrefsName());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev712412.app984435.extra.TITLE", title);
				}
				Intent loadIntent = Audio543608_PlaylistManager.createLoadIntent(this, "Audio543608_playlist.json");
				playIntent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
						IdGenerator.next(), loadIntent, 0));
				PendingIntent playPendingIntent = PendingIntent.getService(this,
						requestCode, playIntent,
						0);
				if (playPendingIntent != null) {
					// Uses the bound cache service when present, otherwise starts
					// AudioCacheService with the same request. AUTOPLAY makes the service fire
					// playPendingIntent after the download.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, playPendingIntent);
					}
					else {
						Intent downloadIntent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}

					getEventName();
					getString(R.string.Audio543608_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio543608");
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
        	}
		}
	break;
	// Queues the download without auto play; only remote, non-live items qualify.
	case 12: // Cache
		if (playlist != null) {
			AudioItem audioItem =  playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                    cacheService.enqueueDownload(audioItem.uri);
                }
                else {
                    intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
		}
	break;
	case 13: // Cancel caching
		if (playlist != null && cacheService != null) {
			AudioItem audioItem =  playlist.getItem(position);
			if (audioItem != null) {
				cacheService.cancelDownload(audioItem.uri);
			}
		}
	break;
	// Groups 14 and 15 both play the row and log the same event as a row click.
	case 14: // Play
	case 15:
		playTrack(position);

        getEventName();
        getString(R.string.Audio543608_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio543608");
	break;
	// Pause and stop act only when the row is the current track of the list the service plays, so
	// a menu on any other row does nothing.
	case 16: // Pause
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position)) {
			audioService.startIndex = 0;
	        audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
			startService(intent);
		}
	break;
	case 17: // Stop
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position)) {
			audioService.startIndex = 0;
	        audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		}
	break;
	// Sets the cached size of the item to 0 through the cache service; if it is the track now
	// playing, playback first seeks back to the start. The rows refresh only when something was
	// changed.
	case 18: // Delete from Cache
		if (audioService != null && playlist != null) {
			boolean doUpdate = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
		        audioService.setAutoPlay(false);
			    audioService.seekTo(0);
				if (cacheService != null) {
					cacheService.setItemSize(playlist.getItemUri(position), 0);
				}
				doUpdate = true;
			}
			else if (cacheService != null) {
				cacheService.setItemSize(playlist.getItemUri(position), 0);
				doUpdate = true;
			}
			if (doUpdate) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	break;
	// Deletes the item's cached file through the bound cache service, or by starting
	// AudioCacheService with a DELETE intent when it is not bound.
	case 19: // Delete from Disk
		if (playlist != null) {
			AudioItem audioItem =  playlist.getItem(position);
			if (audioItem != null) {
				if (cacheService != null) {
					cacheService.deleteItem(audioItem.uri);
				}
				else {
					intent = new Intent("com.mivorio.dev712412.app984435.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
			}
		}
	break;
	default:
		return super.onContextItemSelected(item);
	}
	return handled;
}

@Override
public final String[] getActivityClasses()
{
	return getResources().getStringArray(R.array.activity_000_classes);
}
@Override protected final String getActivityType() {
	return "Audio";
}

@Override protected final String getActivityTitle() {
	return getString(R.string.Audio543608_activity_title);
}

/**
 * Negative positions are ignored; any other row starts playback at that index.
 */
@Override
public final void onItemClick (int position)
{
	if (position < 0) {
		return;
	}
	playTrack(position);
	getEventName();
	getString(R.string.Audio543608_activity_title);
	Analytics.trackEvent("Audio", "Play", "Audio543608");
}

@Override
protected final boolean shouldShowAds()
{
	return adHelper.isAllowed(this, "none");
}

@Override
protected final void setContentLayout()
{
	setContentView(R.layout.audio_main);
}

@Override
public final void loadAds()
{
	super.loadAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

private int autoPlayTrack = -1;

/**
 * Inflates the control bar from its ViewStub, wires the buttons, sets up the list and restores
 * dialog and title state. Auto play extras are read only for a fresh launch. Then the playlist is
 * obtained: if the manager is not already loading, an expandable playlist is loaded from file and
 * any other is built from resource arrays; if it is loading, only the refresh state is set and the
 * receiver later delivers the list.
 */
@Override
public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
	setActivityTitle(R.string.Audio543608_activity_title);
	ViewStub controls = findViewById(R.id.music_controls);
	if (controls != null) {
        controls.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the inflated root's own id from the layout instead of replacing it with the
        // stub's id.
        controls.setInflatedId(View.NO_ID);
		View inflater = controls.inflate();
		if (inflater == null) {
			controls.setVisibility(View.GONE);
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

    boolean noTrackInfo = true;
    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        lastBad7Html = savedInstanceState.getString("LastBad7Html");
        pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        // A track-info fetch that was running at save time is remembered here and forces a reload
        // with maximum age 0 below.
        noTrackInfo = pendingTrackInfoItem == null;
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null) {
    		setTrackTitle(statusText);
        }
        progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    // Extras are read only when there is no saved state, so a recreated activity does not start
    // the same track again.
    if (intent != null && savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    if (!Audio543608_PlaylistManager.isLoading(this)) {
        playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio543608_track_types,
                R.array.Audio543608_track_files
        );
        if (playlistExpandable) {
            needRefreshAction = true;
            boolean autoExpanding = showingTrackInfo || !noTrackInfo;
            // Example: a fresh launch with no dialog gives 86400000 ms (24 hours); an open or
            // pending info dialog gives 0.
            long maxAgeMs = autoExpanding ? 0 : 86400000L;
            loadPlaylist(maxAgeMs);
        }
        else {
            // A list that is not expandable is built straight from the resource arrays with the
            // saved modes and shown without waiting for any broadcast.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.key = "Audio543608/playlist_119";
            Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                    R.array.Audio543608_track_files,
                    R.array.Audio543608_track_titles,
                    R.array.Audio543608_track_descriptions,
                    R.array.Audio543608_track_types);
            tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.ownerClassName = getClass().getName();
            playlist = tracksBuilder.build();
            refreshList();
        }
    }
    else {
        // While the manager is busy, only the refresh item's visibility is decided; after
        // recreation the restored values are kept.
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio543608_track_types,
                    R.array.Audio543608_track_files
            );
            needRefreshAction = playlistExpandable;
        }
        if (Audio543608_PlaylistManager.isExpanding(this)) {
            expandRefreshAction();
        }
    }

	// Volume keys adjust the music stream while this activity is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	AdManager.loadBanner(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) {
		displayRotation = display.getRotation();
	}

    applyThemeColors(-1);
}

private int displayRotation = -1;

private boolean retainingInstance;

/**
 * Marks that the activity is being recreated for a configuration change; onPause clears the flag.
 */
@Override
public Object onRetainCustomNonConfigurationInstance()
{
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}

/**
 * The progress dialog's cancel stops a running fetch and removes the dialog. The info dialog's OK
 * and cancel only clear showingTrackInfo, so a closed dialog is not reopened after recreation.
 */
@SuppressWarnings("deprecation")
@Override protected Dialog onCreateDialog(int id) {
	Dialog result = null;
	switch (id) {
    case DIALOG_GET_TRACK_INFO: {
        ProgressDialog trackProgress = new ProgressDialog(this);
        trackProgress.setMessage(getString(R.string.getting_track_info));
        trackProgress.setIndeterminate(true);
        trackProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(DIALOG_GET_TRACK_INFO);
                }
            }
        });
        result = trackProgress;
        break;
    }
    case DIALOG_SHOW_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this)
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
        break;
    }
	default:
		result = super.onCreateDialog(id);
		break;
	}
	return result;
}

/**
 * Cancels any running fetch and stops the blink timer before the activity goes away; dropping
 * audioService keeps late callbacks from using a destroyed screen's service.
 */
@Override
public void onDestroy() {
    if (trackInfoTask != null) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    blinkTask.stop();
    audioService = null;
    super.onDestroy();
}

/**
 * For the progress dialog, starts the fetch that fits the pending item: a live stream is probed
 * unless its uri matches the last failed probe, an asset is read through its file descriptor, and
 * anything else is read as a stream. For the info dialog, each section is shown only when its text
 * is non-empty.
 */
@Override
protected void onPrepareDialog (int id, Dialog dialog)
{
	super.onPrepareDialog(id, dialog);
	switch (id) {
		case DIALOG_GET_TRACK_INFO:
			if (pendingTrackInfoItem != null) {
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem.type.isLiveStream()) {
                    // A live stream is probed only if its path differs from lastBad7Html, the last
                    // URL whose probe failed. Asking for the same station again then
                    // opens the dialog at once with empty metadata instead of probing again.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio543608TrackInfoDownloadListener(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
				}
				else {
			        pendingTrackInfoItem = audioItem;
			        MetadataCallback callback = new Audio543608TrackInfoMetadataCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							AssetFileDescriptor afd;
							String path =  audioItem.uri;
							// Assets in a playlist folder are opened by a joined path, e.g. folder
							// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
							// uses the uri alone.
							if (playlist != null && playlist.folder != null
									&& !"".equals(playlist.folder)) {
								path =  playlist.folder
												+ "/" + path;
							}
							afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio543608TrackInfoFallbackRunnable(this, audioItem));
							}
				        }
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else {
				if (handler != null) {
	        		handler.post(new Audio543608TrackInfoUnavailableRunnable(this));
				}
	            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		break;
		case DIALOG_SHOW_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
										trackInfoTitle
										: getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum  != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum );
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = 
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the description has its
							// final height and the saved offset can be reached.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		break;
	}
}

/**
 * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
 */
private static final int DIALOG_GET_TRACK_INFO = 3,
									DIALOG_SHOW_TRACK_INFO = 2;

/**
 * Keeps the share item only when showShareMenu is set. The refresh item is kept only when
 * needRefreshAction is set, and a progress request made before the menu existed is applied now
 * that the item can be found.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	final MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);
	if (showShareMenu) {
		MenuItem shareMenuItem = menu.findItem(R.id.share);
		if (shareMenuItem != null) {
			(shareMenuItem).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareMenuItem != null) {
				(shareMenuItem).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	}
	else {
		menu.removeItem(R.id.share);
	}

    if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressWhenReady) {
            expandRefreshAction();
        }
    }
    else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

	return super.createOptionsMenu(inflater, menu);
}

/**
 * Shuffle items return handled false, and the repeat items do so when there is no playlist, so
 * those selections are also passed to super.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
    int id = item.getItemId();
	boolean handled = true;
	Intent intent = null;
	switch (id) {
		case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
		break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
		break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
		break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
		break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		break;
		case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
        }
        break;
		// Saves the scroll position, then rebuilds the playlist through the manager; the list is
		// refreshed again when PLAYLIST_EXPANDED arrives.
		case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio543608_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio543608");
            Analytics.trackEvent("Audio", "Refresh", null);
        }
        break;
		// Shares the service's now-playing text, with the uri appended for remote items, when the
		// service has a prepared track. Otherwise the playlist's current item is described, and
		// when both give empty text, the label-based message is used.
		case R.id.share:
			String s = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title
								.equals(getString(R.string.no_track))) {
					s = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				s = describeTrack(playlist.getCurrentItem());
			}
			String message =
				s.length() == 0 ?
						getString(R.string.listening_to, LabelResolver.getLabel(this, selectedIndex))
								: s;
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
		break;
		default: {
			handled = false;
        }
        break;
	}
	return handled || super.onOptionsItemSelected(item);
}

/**
 * Hands the manager an empty template playlist with this screen's key and the saved modes, then
 * asks it to expand the resource arrays named in the extras and save the result. The refresh item
 * shows progress until the PLAYLIST_EXPANDED or ERROR broadcast collapses it.
 */
private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio543608_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio543608/playlist_119";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio543608_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio543608_track_files);
    expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio543608_track_titles);
    expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio543608_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio543608_track_types);
    expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME",
            "Audio543608_playlist.json");
    expandIntent.putExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    expandRefreshAction();
}

/**
 * Control bar clicks. Play gives the service this list and its current index, or 0 without a list.
 * Next and previous go to the service when it plays this list; otherwise they only move the local
 * current index and refresh the rows.
 */
@Override public void onClick(final View v) {
	if (v != null) {
		Intent intent;
		PlaylistAdapter adapter;
		int id = v.getId();
		switch (id) {
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
	                startService(intent);
				}
			break;
			case R.id.play:
				if (audioService != null) {
			        audioService.setPlaylist(playlist);
			        audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
				    intent.putExtra("com.mivorio.dev712412.app984435.extra.TRACK_INDEX",
					    	playlist != null ? playlist.getCurrentIndex() : 0);
				    intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
		            startService(intent);

                    getEventName();
			        getString(R.string.Audio543608_activity_title);
			        Analytics.trackEvent("Audio", "Play", "Audio543608");
				}
			break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					adapter = (PlaylistAdapter)(recyclerView.getAdapter());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					adapter = (PlaylistAdapter)(recyclerView.getAdapter());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			break;
			// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows a toast for
			// the new state.
			case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            break;
            // Cycles the saved mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
            // toast for each.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode oldMode = getRepeatMode();
                switch (oldMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
            break;
		}
	}
}

/**
 * Creates the Toast once, then only changes its text, so a new message replaces the one on screen.
 */
private void showToast(String message) {
    if (message != null && message.length() > 0) {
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
 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu is
 * shown.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
        SubMenu sub = item.getSubMenu();
        if (sub != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem mi = sub.findItem(menuId);
            if (mi != null) {
                mi.setChecked(true);
            }
        }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
        SubMenu sub = item.getSubMenu();
        if (sub != null) {
            int repeatOff = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: repeatOff = R.id.repeat_mode_off; break;
                case ONE_TRACK: repeatOff = R.id.repeat_mode_single; break;
                case ALL_TRACKS: repeatOff = R.id.repeat_mode_all; break;
            }
            MenuItem mi = sub.findItem(repeatOff);
            if (mi != null) {
                mi.setChecked(true);
            }
        }
    }
	return super.onPrepareOptionsMenu(menu);
}

/**
 * Saves the scroll position each time the screen leaves the foreground and clears the retain flag
 * set by onRetainCustomNonConfigurationInstance.
 */
@Override public void onPause () {
	super.onPause();
	saveListPosition();
	retainingInstance = false;
}

/**
 * For an expandable playlist, rereads the manager's status when the activity comes back: EXPANDED
 * expands again from resources, and SAVED reloads the file with a maximum age of 86400000 ms.
 */
@Override
protected void onRestart()
{
	super.onRestart();
	if (playlistExpandable) {
        AdManager.reset();
        PlaylistStatus playlistStatus = Audio543608_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (playlistStatus == PlaylistStatus.SAVED) {
            long age =  86400000L;
            loadPlaylist(age);
        }
    }
}

@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onResume()
{
	super.onResume();
}

/**
 * The info dialog's scroll offset is read from the live view only while that dialog is showing;
 * otherwise the last stored offset is saved.
 */
@Override
public void onSaveInstanceState (Bundle outState) {
	super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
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

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
}

@Override	protected void onUserLeaveHint () {
}

/**
 * Binds the audio service with the START action unless it is bound or a bind is already pending,
 * binds the cache service, registers the three receivers, and refreshes the controls from whatever
 * state is already known.
 */
@Override public void onStart() {
	super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // If the audio service is not bound yet, start it and connect to it.
	if (!serviceBound && !bindRequested) {
	    bindRequested = true;
        Intent intent = new Intent("com.mivorio.dev712412.app984435.audio.action.START",
                                    null,
                                    this, AudioService.class);
		intent.putExtra("com.mivorio.dev712412.app984435.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	}
    // Bound so that downloads go to the shared cache, where the player finds offline copies.
    if (!cacheBound) {
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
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
        IntentFilter filter = new IntentFilter(
                "com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
	updateControls();
}

private PlayerType playerType = PlayerType.STREAM;

/**
 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
 * unbinds both services and unregisters the receivers. Cached title and seek-bar views are dropped
 * and the refresh progress is collapsed.
 */
@Override public void onStop() {
	super.onStop();
	if (playlistExpandable && !Audio543608_PlaylistManager.isSaving
            (this)) {
        savePlaylist();
    }
    if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
    }
    if (serviceBound) {
        unbindService(audioConnection);
        serviceBound = false;
        // bindRequested is reset only when the bind had completed.
        bindRequested = false;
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
	titleView = null;
	seekBar = null;
	collapseRefreshAction();
}

public class SetRingtoneReceiver extends BroadcastReceiver
{
	@Override public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
        if ("com.mivorio.dev712412.app984435.SetRingtoneService.RINGTONE_SET".equals(action)) {

        }
        else if ("com.mivorio.dev712412.app984435.SetRingtoneService.ERROR".equals(action)) {

        }
	}
}

/**
 * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
 * playlist, keep the saved modes, hand it to the service and refresh the list; LOADED also saves
 * it and resumes blinking, while EXPANDED collapses the refresh progress. NOT_LOADED falls back to
 * expanding from resources, and ERROR collapses progress only for ERROR_EXPANDING.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override 	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction();
        if ("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced, so started is true when the service has no
            // list or holds the list this screen showed before the load.
            boolean started = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
            // Modes are read before the new list is adopted, so the saved values win over whatever
            // the loaded file contains.
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio543608_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = oldRepeatMode;
                playlist.shuffleMode = oldShuffleMode;

                // Runs before refreshList, so the service has the new list and keeps its position
                // before auto play decides whether to start a track.
                updateServicePlaylist(playlist);
                refreshList();

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // Saves the adopted list back to the playlist file through the manager.
                savePlaylist();
                if (started) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
                // The controls are refreshed once the service holds the new list, so the seek bar
                // and title match it.
                updateControls();
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
        }
        else if ("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be used, so the list is rebuilt from the resource arrays, which
            // ends in PLAYLIST_EXPANDED.
            expandPlaylist();
        }
        else if ("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean started = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio543608_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = oldRepeatMode;
                playlist.shuffleMode = oldShuffleMode;

                updateServicePlaylist(playlist);
                refreshList();

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                if (started) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
            }
            collapseRefreshAction();
        }
        else if ("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        }
        else if ("com.mivorio.dev712412.app984435.Audio543608.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The ERROR broadcast names its status as a PlaylistStatus; valueOf throws on a name
            // that is not one of its constants.
            String status = intent.getStringExtra("com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS");
            if (status != null) {
                PlaylistStatus value = PlaylistStatus.valueOf(status);
                switch (value) {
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

}
