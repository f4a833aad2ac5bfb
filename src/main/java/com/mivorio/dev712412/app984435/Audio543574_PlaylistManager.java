/*
 * Runs playlist loading, expansion and saving as an IntentService on one worker thread, queued by
 * action. Each step's status is written both to m_status and to private SharedPreferences under
 * "STATUS", so other components can poll it through readStatus and the is* helpers while results
 * go out as local broadcasts. The static s_currentPlaylist is the shared state: a successful LOAD
 * or EXPAND replaces it, and EXPAND and SAVE read it, so one of those (or setCurrentPlaylist) must
 * run first. CANCEL is acted on in onStartCommand on the main thread, which flags and cancels the
 * loader or expander that the worker thread may be running.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543574_PlaylistManager extends IntentService {
	
	/**
	 * PREFIX is the namespace for the action and broadcast names below; getPrefix exposes it so
	 * receivers can match them.
	 */
	private static final String PREFIX = "com.mivorio.dev712412.app984435.Audio543574.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev712412.app984435.Audio543574.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
		
	/**
	 * The extras use their own namespace without the Audio543574 segment, so senders and receivers
	 * must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev712412.app984435.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app984435.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app984435.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; a later EXPAND or SAVE reads what LOAD left here.
	 */
	private static Playlist s_currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistExpander  m_expander;
	/**
	 * Set only by onStartCommand and never reset in this class, so every LOAD or EXPAND handled
	 * afterwards by the same instance reports cancellation.
	 */
	private volatile boolean m_cancelled;
	private LocalBroadcastManager m_broadcastManager;
	
	// --- BEGIN PUBLIC INTERFACE ---
	
	public Audio543574_PlaylistManager() {
		super("Audio543574_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check and accept the file whatever its
	 * timestamp; without this extra, onHandleIntent would apply 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543574_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Reads the persisted status, so it works while the service is not running; it returns UNKNOWN
	 * if no status was ever written, and Enum.valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
  		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
 		if (settings != null && settings.contains("STATUS")) {
 			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
   		}
	    return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return s_currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		s_currentPlaylist = playlist;
	}
		
	/**
	 * EXPANDING counts here and also in isSaving, so both report true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// --- END PUBLIC INTERFACE ---
	
	private void savePlaylist(Playlist playlist, String filename) {
		// broadcastError reads m_status, so the status must be set before the broadcast for the
		// error to carry ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces any earlier m_loader; onDestroy leaves it alone while the
			// status is SAVING, but a CANCEL in onStartCommand still marks it cancelled.
			m_loader = new Playlist.PlaylistLoader(playlist);
			if (m_loader != null) {
				try {
					m_loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} 
			}
		}
	}
	
	/**
	 * Returns null on every failure and records the reason only in the status: NOT_FOUND,
	 * ERROR_LOADING, STALE, or LOADING left unchanged when the loader was cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		m_loader = new Playlist.PlaylistLoader();
		if (m_loader != null) {
			try {
				long start = System.currentTimeMillis();
				m_loader.load(this, filename);
				if (!(m_loader.isCancelled() || m_loader.hasFailed())) {
					// Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
					// start, age is 90000000, which exceeds the limit, so the status is STALE and
					// null is returned; a timestamp later than start gives a negative age and is
					// also STALE.
					long age = (start - m_loader.timestamp);
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Read the playlist file
						result = m_loader.getPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent stores
						// it in s_currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return result;
	}

	/**
	 * m_status serves the broadcasts and onDestroy of this instance; the preference serves
	 * readStatus callers elsewhere.
	 */
	private void setStatus(PlaylistStatus status) {
		m_status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String column, PlaylistStatus status) {
  		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
		    	editor.putString(column, status.name());
		    	// commit writes synchronously on the worker thread, so the stored status is
		    	// updated before any broadcast that follows.
		    	editor.commit();
		    }
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent b = new Intent();
	    b.setAction(BROADCAST_PLAYLIST_SAVED);
	    b.addCategory(Intent.CATEGORY_DEFAULT);
	    b.putExtra(EXTRA_FILENAME, filename);
	    m_broadcastManager.sendBroadcast(b);
	}
	
	/**
	 * The status extra comes from m_status, so callers set the status first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(EXTRA_STATUS, m_status.name());
		if (filename != null) {
			b.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		m_broadcastManager.sendBroadcast(b);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager; the lifecycle runs onCreate before any intent
		// reaches onHandleIntent.
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress, and a
		// running or pending expander is cancelled in every status.
		if (m_status != PlaylistStatus.SAVING && m_loader != null && (m_loader.isRunning() || m_loader.isPending())) {
			m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (m_expander != null && (m_expander.isRunning() || m_expander.isPending())) {
			m_expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the extras are checked, so readers may briefly see
				// LOADING even for an intent that then fails.
				setStatus(PlaylistStatus.LOADING);
				
				// Get the extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0
				// instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					// Bad state!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load, so even a playlist that loaded is discarded as
					// CANCELLED_LOADING; an expander cancelled during an earlier EXPAND in this
					// instance also triggers it.
					if (m_cancelled || (m_loader != null && m_loader.isCancelled()) || (m_expander != null && m_expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent b = new Intent();
							b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart, or LOADING when the loader was cancelled or
							// failed without an exception.
							b.putExtra(EXTRA_STATUS, m_status.name());
							b.putExtra(EXTRA_FILENAME, filename);
							m_broadcastManager.sendBroadcast(b);
						} else {
							if (playlist != null) {
								Intent b = new Intent();
								b.setAction(BROADCAST_PLAYLIST_LOADED);
								b.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so a receiver calling getCurrentPlaylist
								// sees the new playlist.
								s_currentPlaylist = playlist;
								b.putExtra(EXTRA_FILENAME, filename);
								b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								m_broadcastManager.sendBroadcast(b);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

   				// Get the extras
				Playlist current = s_currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = current.id;
					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// An empty filename turns saving off; a missing filename still honours the
					// flag and then reaches savePlaylist as null, giving ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(intent.getStringExtra(EXTRA_FILENAME)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					// The flag is checked only here, before building; return skips the expand and
					// the save.
					if (m_cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							m_expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (m_expander != null) {
								// Extract arrays from resources
								String[] files, titles, descriptions, trackTypes;
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes the current playlist's metadata before the
								// resource arrays are expanded into it.
								m_expander.description = current.description;
								m_expander.author = current.author;
								m_expander.imageUrl = current.imageUrl;
								m_expander.link = current.link;
								// Expand static content
								playlist = m_expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// The expander was cancelled while building the playlist
					if ((m_expander != null && m_expander.isCancelled())) {
						// Cancellation of the expander takes precedence even when a playlist was
						// built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given current, the playlist from before expansion, and
						// is told before s_currentPlaylist is replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(current);

						// Broadcast the playlist
						if (playlist != null) {
							Intent b = new Intent();
							b.setAction(BROADCAST_PLAYLIST_EXPANDED);
							b.addCategory(Intent.CATEGORY_DEFAULT);
							s_currentPlaylist = playlist;
							b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							m_broadcastManager.sendBroadcast(b);
						}
						
						// Optionally, save the playlist
						if (saveAfterExpanding) {
							// The save overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING, and sends its own broadcast after the expanded one.
							savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
						}
					} else {
						// Reached without cancellation when resources were null or the built
						// playlist was null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever s_currentPlaylist holds; a null playlist or filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Extract extras
				Playlist playlist = s_currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Listen for cancellation
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so CANCEL can stop a
			// LOAD or EXPAND that the worker thread is still handling.
			if (ACTION_CANCEL.equals(action)) {
				m_cancelled = true;
				if (m_loader != null) {
					m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (m_expander != null) {
					m_expander.cancel();
				}
				// stopSelf ends the service, which runs onDestroy and its own cancellation checks.
				this.stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, CANCEL included, where it does
		// nothing further.
		return super.onStartCommand(intent, flags, startId);
	}



}
