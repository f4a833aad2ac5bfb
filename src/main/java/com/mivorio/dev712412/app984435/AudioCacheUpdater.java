/*
 * Background service that marks one audio item as downloaded in a cache map kept in a file, writes
 * the map back, and reports the outcome through local broadcasts (saved, cancelled or error). On
 * API 26 and up, onStartCommand puts the service in the foreground with a notification on the
 * channel that onCreate registers; the framework calls onCreate first. The cancelSignal field is
 * shared by the main thread, where a CANCEL intent or onDestroy trips it, and the IntentService
 * worker thread running onHandleIntent, which installs a fresh signal for each load and each save.
 * The isForeground flag records whether stopForeground still needs calling.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Handled in onHandleIntent; it needs three non-empty extras: the cache filename, KEY and
     * PATH.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev712412.app984435.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Handled in onStartCommand on the main thread, so it can interrupt a load or save already
     * running on the worker thread; when it later comes out of the queue, onHandleIntent does
     * nothing with it.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev712412.app984435.AudioCacheUpdater.action.CANCEL";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Signal for the load or save in progress, or null between operations; tripped by
     * ACTION_CANCEL and by onDestroy.
     */
    private CancelSignal cancelSignal;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");

    }

    /**
     * Sends the CANCELLED broadcast with a copy of the request's extras.
     */
    private void broadcastCancelled(Intent intent) {
        // Notify that saving was cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev712412.app984435.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the ERROR broadcast, copying the request's extras only when the intent has them.
     */
    private void broadcastError(Intent intent) {
        // Notify that saving failed
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev712412.app984435.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    /**
     * True from startForeground until the matching stopForeground, so the later stop calls in
     * onHandleIntent and onDestroy run only while foreground is held.
     */
    private boolean isForeground;

    /**
     * Runs on the main thread for each start request, before the intent is queued. On API 26+
     * every non-null intent, a cancel included, first puts the service in the foreground. A CANCEL
     * trips the signal of the operation in progress, drops foreground and calls stopSelf.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                if (action.equals (ACTION_CANCEL)) {
                    // Cancel the download signal
                    if (cancelSignal != null) {
                        cancelSignal.cancel();
                    }
                    // Stop the service
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }
        // Passing the intent to IntentService queues it for onHandleIntent on the worker thread,
        // so cancel intents also reach that queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance, with no lights, vibration, badge or lock-screen display, keeps the
            // saving notification quiet.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Trips any operation still running so the worker's load or save can stop early, then
        // drops foreground if it is still held.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. The labelled block lets each finished
     * outcome leave with break handleIntent and still reach the stopForeground cleanup at the end.
     * A missing or empty extra, or a save that throws, falls through to the single ERROR broadcast
     * after the nested checks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.AUDIO_CACHE_FILENAME");
                String url = null;
                String filename = null;

                if (cacheFilename != null && cacheFilename.length() > 0) {

                    url = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.KEY");
                    if (url != null && url.length() > 0) {
                        filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.PATH");
                        if (filename != null && filename.length() > 0) {

                            // A new map for each request; the file is read first so this update
                            // joins the entries already saved.
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            CancelSignal loadSignal = new CancelSignalImpl();
                            // Publishing the signal before the load lets onStartCommand cancel the
                            // load from the main thread.
                            cancelSignal = loadSignal;
                            try {
                                cacheMap.load(this, cacheFilename, loadSignal);
                                if (loadSignal.isCancelled()) {
                                    // Cancelled
                                    broadcastCancelled(intent);
                                    cancelSignal = null;
                                    break handleIntent;
                                }
                                cancelSignal = null;
                            } catch (FileNotFoundException e) {
                                // The cache file does not exist yet
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                cancelSignal = null;
                                break handleIntent;
                            }

                            // Reached after a successful load or after FileNotFoundException. In
                            // the second case the map is empty, so the saved map holds only this
                            // item. Path, downloaded flag and state are all keyed by the same url.
                            cacheMap.setPath(url, filename);
                            cacheMap.setDownloaded(url, true);
                            cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);

                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                CancelSignal saveSignal = new CancelSignalImpl();
                                // The save gets its own signal, so a cancel that arrives after the
                                // load still stops the save.
                                cancelSignal = saveSignal;
                                try {
                                    cacheMap.save(this, cacheFilename, saveSignal);
                                    if (saveSignal.isCancelled()) {
                                        // Cancelled
                                        broadcastCancelled(intent);
                                        break handleIntent;
                                    }
                                    cancelSignal = null;

                                    // Notify that the cache has been saved
                                    Intent broadcastIntent = new Intent();
                                    // SAVED carries the original extras (cache filename, KEY,
                                    // PATH) back to listeners.
                                    broadcastIntent.setAction("com.mivorio.dev712412.app984435.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }
                                    localBroadcastManager.sendBroadcast(broadcastIntent);
                                    break handleIntent;
                                } catch (IOException e1) {
                                    // A failed save drops out of the nested blocks to the ERROR
                                    // broadcast below.
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when an extra is missing or empty or the save threw; a successful save
                // and each cancel break out before this point.
                broadcastError(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
        // Runs after every intent, early breaks included, so the notification goes away once each
        // piece of work ends.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

}
