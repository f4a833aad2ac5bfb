/*
 * Saves a cache map on a worker thread while holding a foreground notification, then reports the
 * outcome with a local broadcast. onCreate builds the quiet notification channel. onStartCommand
 * enters the foreground before the base IntentService queues the intent. onHandleIntent finds the
 * map by its file name, saves it with a new cancel signal and broadcasts one of three actions.
 * cancelSignal lets onDestroy on the main thread stop a save still running on the worker thread,
 * and isForeground ensures stopForeground follows a foreground start no more than once.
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

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to that file and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with startForegroundService,
 * so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Key of the file name extra. onHandleIntent reads it and copies it unchanged into the result
     * broadcast, so receivers can tell which save finished.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.extra.FILENAME";
    private static final String CHANNEL_ID = "audio_cache";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets and clears
     * it on the worker thread. It is null whenever no save is running.
     */
    private volatile CancelSignal cancelSignal;
    /**
     * Set only after startForeground, so below API 26 both teardown paths skip stopForeground.
     */
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is kept silent: hidden on the lock screen, at low importance, with no
            // badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * From API 26 a service started with startForegroundService must enter the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Build.VERSION.SDK_INT >= 26) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            isForeground = true;
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The base class hands the intent to onHandleIntent on its worker thread. A null intent
        // skips the foreground step.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops a save still in progress when the service is torn down.
        CancelSignal signal = cancelSignal;
        if (signal != null)
            signal.cancel();
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            // Stays ERROR when no map is registered under the name or save throws. A save that
            // returns after its signal was cancelled reports CANCELLED rather than SAVED.
            String result = "ERROR";
            if (cache != null) {
                CancelSignal signal = new CancelSignalImpl();
                cancelSignal = signal;
                try {
                    cache.save(this, fileName, signal);
                    result = signal.isCancelled() ? "CANCELLED" : "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Cleared after the save, so a later onDestroy does not cancel a finished signal.
                cancelSignal = null;
            }
            // The action ends in the result, for example "...AudioCacheSaver.broadcast.SAVED"
            // after a completed save. The file name goes with every result, including ERROR.
            Intent broadcastIntent = new Intent("com.mivorio.dev712412.app984435.AudioCacheSaver.broadcast." + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Leaves the foreground after each intent, including a null one.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }
}
