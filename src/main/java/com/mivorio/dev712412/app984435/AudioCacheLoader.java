/*
 * IntentService that loads one cache map file per intent on its worker thread. The file is read
 * into a fresh AudioCacheMap, the map is handed to AudioCacheService on success, and a local
 * broadcast reports the outcome. onDestroy cancels a load in progress through the shared
 * cancelSignal.
 */
package com.mivorio.dev712412.app984435;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app984435.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev712412.app984435.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only while onHandleIntent runs on the worker thread; volatile because onDestroy reads it
     * on the main thread.
     */
    private volatile CancelSignal cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still in progress when the service is torn down.
        CancelSignal signal = cancelSignal;
        if (signal != null)
            signal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped and sends no broadcast.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // Built with the default capacity and no delete listener; if the file holds more entries
        // than that, put evicts the oldest during the load and deletes their complete copies
        // without any report.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        CancelSignal signal = new CancelSignalImpl();
        cancelSignal = signal;
        String result;
        try {
            cache.load(this, fileName, signal);
            // A cancelled load can return normally with a partial map, which is then not
            // registered.
            if (signal.isCancelled()) {
                result = "CANCELLED";
            } else {
                // Registered before the broadcast, so the service finds the map when LOADED arrives.
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        cancelSignal = null;
        // The action is the fixed prefix plus the result word, for example ending in
        // broadcast.LOADED, so receivers filter on one action per outcome.
        Intent broadcastIntent = new Intent("com.mivorio.dev712412.app984435.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
