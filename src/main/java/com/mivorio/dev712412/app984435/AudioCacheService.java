/*
 * Keeps one audio cache map active and coordinates separate services that download files, load and
 * save cache files, and update cache files that are not active, talking to them through in-process
 * local broadcasts. Callers pick a cache by file name with selectCache; download, delete and item
 * calls then act on the active map, and every status change is rebroadcast and passed to an
 * optional listener. Each counted download holds the service in the foreground with a progress
 * notification until the downloader or updater reports an outcome, and the last release saves the
 * map if it changed since the last confirmed save. Receivers exist only between onCreate and
 * onDestroy, and pending load and save names let them drop results for requests this instance did
 * not start.
 */
package com.mivorio.dev712412.app984435;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingAction {
    // Caches shared by file name with the loader, saver and updater services
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * File name of the active cache, empty until a cache is selected. Downloads carry it, and the
     * downloader receiver compares it with the name in each result to tell whether the result
     * belongs to the active map.
     */
    private String currentName = "";

    /**
     * Name of the load in flight. startLoader refuses a second load for the same name, and the
     * loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR results only when their name
     * matches it. onCreate and each handled outcome reset it to "".
     */
    private String pendingLoadName;
    /**
     * Name of a load to start once the running save ends; the saver receiver starts it after
     * SAVED, CANCELLED or ERROR, and startLoader clears it when it is the name being loaded.
     */
    private String queuedName = "";
    /**
     * Time of the last SAVED confirmation; paired with lastChangeTime by hasChangedSinceSave, so a
     * change at 1000 with a save at 900 counts as unsaved, and a SAVED at 1200 makes it saved.
     */
    private long lastSaveTime;
    /**
     * Set on every status change and after each load or merge, so it marks the newest edit the
     * saver has not yet written.
     */
    private long lastChangeTime;
    /**
     * Name of the save in flight; startSaver skips a second save for the same name until the saver
     * receiver resets this to "".
     */
    private String pendingSaveName;

    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent; while null,
     * changes are only broadcast.
     */
    private AudioCacheStatusListener externalStatusListener;

    /**
     * URIs handed to the downloader, or seen as DOWNLOADING for the active map. Created on first
     * use and set back to null whenever it empties, so isPending answers false without a set. A
     * URI in here makes download return true at once.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver field is non-null exactly while it is registered: onCreate registers only when
     * the field is null, and onDestroy unregisters and clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate; every broadcast helper and the status callback send through it, so
     * none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Value given as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Used for progress updates under the same id as the foreground notification, so each update
     * replaces the shown notification instead of adding one.
     */
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so progress updates and new downloads
     * change the same builder; download resets its text to "".
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download call that passes the pending check, and lowered when a counted
     * download ends or when the call hands nothing to the downloader.
     */
    private int activeTaskCount;

    /**
     * Balances one startForegroundNotification. The clamp at zero keeps extra releases from
     * pushing the count negative. Example: two downloads raise it to 2; the first outcome lowers
     * it to 1 and the notification stays; the second reaches 0, starts a save if anything changed,
     * and drops the foreground state.
     */
    private void releaseForegroundNotification() {
        activeTaskCount--;
        if (activeTaskCount <= 0) {
            activeTaskCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Every call posts the foreground notification under one id, so a single notification shows
     * however many downloads run; the counter records how many callers still need it.
     */
    private void startForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. The registry map is created on the first call, and a null
     * cache removes the entry, so registering null is how a name is unregistered.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (sCaches == null)
            sCaches = new ConcurrentHashMap<>();
        if (sCaches == null)
            return;
        if (cache != null) {
            sCaches.put(fileName, cache);
        } else {
            sCaches.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || sCaches == null)
            return null;
        return sCaches.get(fileName);
    }

    /**
     * Private shared preferences file that holds only the not-found flags below.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";

    /**
     * Each flag is stored under this prefix plus the cache file name, so every cache file has its
     * own boolean.
     */
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * Flags a cache file so loadAndMerge never asks for it again. Set when a merge load finds no
     * file, and after a merged file has been deleted. apply writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean(KEY_NOTFOUND_PREFIX + fileName, true);
        editor.apply();
    }

    /**
     * False for an empty name, a missing preferences object, or a name never flagged.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName == null || fileName.length() <= 0)
            return result;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return result;
        result = prefs.getBoolean(KEY_NOTFOUND_PREFIX + fileName, false);
        return result;
    }

    /**
     * Starts the loader service unless the name is empty or already loading. Setting
     * pendingLoadName before startService lets the loader receiver accept results for this name.
     * Clearing queuedName stops the saver receiver from starting the same load a second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.FILENAME", fileName);
            pendingLoadName = fileName;
            startService(intent);
            if (fileName.equals(queuedName))
                queuedName = "";
        }
    }

    /**
     * Ignores empty names, a null map and a name whose save is still running. The map is
     * registered under the name first so the shared registry holds this exact object for that
     * name. startForegroundService, on API 26 and later, requires the started service to call
     * startForeground.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null)
            return;
        if (fileName.equals(pendingSaveName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FILENAME", fileName);
        pendingSaveName = fileName;
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * LOADED and CANCELLED both carry only the cache file name; like every helper here they add
     * CATEGORY_DEFAULT and go through the local broadcast manager.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED carry the source URI and the local file path.
     */
    final void broadcastDownloaded(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the item is cached, overwrite is off, and its file is still on disk.
     */
    private void broadcastAlreadyCached(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the text under ERROR_MESSAGE and the item name under FILE; broadcastError below sends
     * the same action with an empty FILE and no message.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Without a registered map for the name, a fresh empty map becomes current, is registered, and
     * the loader is started; its contents arrive later through the LOADED handler. With a
     * registered map, this service's listeners are attached to it, the previous map is merged in
     * only when merge is set and they are different objects, and it becomes current. currentName
     * changes in both cases, which is what lets the LOADED handler match the result.
     */
    private void switchToCache(String fileName, boolean merge) {
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusCallback;
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentName = fileName;
    }

    /**
     * Re-registers the current map under its name before saving, so the registry entry is the
     * object being written.
     */
    private void saveCurrent() {
        registerCache(currentName, currentCache);
        saveCache(currentName);
    }

    /**
     * The item accessors below delegate to the active map; after onDestroy clears it they answer
     * false, "", CacheItem.empty(), or do nothing.
     */
    public final boolean isCached(String fromUri) {
        if (currentCache != null)
            return currentCache.isCached(fromUri);
        return false;
    }

    public final boolean hasItem(String fromUri) {
        if (currentCache != null)
            return currentCache.contains(fromUri);
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (currentCache != null)
            return currentCache.getItem(fromUri);
        return CacheItem.empty();
    }

    public final String getItemPath(String fromUri) {
        if (currentCache != null)
            return currentCache.getPath(fromUri);
        return "";
    }

    public final String getItemKey(String fromUri) {
        if (currentCache != null)
            return currentCache.getKey(fromUri);
        return "";
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState cacheState) {
        if (currentCache != null)
            currentCache.setStatus(fromUri, cacheState);
    }

    public final void setItemState(String fromUri, int downloadState, CacheItem.CacheState cacheState) {
        if (currentCache != null)
            currentCache.setState(fromUri, downloadState, cacheState);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null)
            currentCache.setDownloaded(fromUri, flag);
    }

    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null)
            currentCache.setSize(fromUri, size);
    }

    /**
     * Returns true whenever storage is available and the URI is cached, even though the file
     * deletion itself runs later in a FileDeleteTask or does not happen when the path is empty;
     * the real outcome comes as a DELETED or ERROR broadcast. Returns false for no map, empty URI,
     * no storage, or an uncached URI.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (currentCache.isCached(fromUri)) {
                    final String filePath = currentCache.getPath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        File filePathFile = new File(filePath);
                        if (filePathFile.exists()) {
                            // Runs when the task finishes: success marks the item not downloaded
                            // and READY, the same state used below when the file is already gone,
                            // and broadcasts DELETED; failure broadcasts an error naming the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        currentCache.setDownloaded(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            task.execute(filePath);
                        } else {
                            // The file is already missing, so only the item state is corrected and
                            // no DELETED broadcast is sent.
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fromUri) {
        if (pendingDownloads == null)
            return false;
        if (fromUri == null)
            return false;
        return pendingDownloads.contains(fromUri);
    }

    /**
     * Channel id "audio_cache" matches the channel created in onCreate; ongoing keeps the
     * notification from being dismissed, and alert-once keeps progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Same as download with no overwrite, no autoplay and no success intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * ArraySet keeps each URI once, so a URI added by both download and the DOWNLOADING handler is
     * still tracked once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * The pending check comes first so a repeated request neither raises the counter nor starts a
     * second download. The foreground notification starts before validation, so each early return
     * must call releaseForegroundNotification; only the hand-off to the downloader keeps the count
     * raised until an outcome broadcast lowers it. Returns true for already pending, already
     * cached with the file present, or handed off; false for no map, empty URI, or no storage.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onSuccess) {
        if (isPending(fromUri))
            return true;
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            releaseForegroundNotification();
            return false;
        }
        // A cached item whose file has vanished falls through and is downloaded again to the same
        // kind of path.
        if (!overwrite && currentCache.isCached(fromUri)) {
            String toFilePath = currentCache.getPath(fromUri);
            File toFilePathFile = new File(toFilePath);
            if (toFilePathFile.exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(fromUri, toFilePath);
                releaseForegroundNotification();
                return true;
            }
        }
        if (!CacheSettings.isStorageAvailable()) {
            releaseForegroundNotification();
            return false;
        }
        // QUEUED is set before the hand-off so cancelDownload accepts the item while it waits.
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        File cacheDirectory = new File(currentCache.getDirectory());
        cacheDirectory.mkdirs();
        // The new file name is stored in the map first, so getPath in the TO_PATH extra below
        // returns the destination for this download.
        String fileName = currentCache.createFileName(fromUri);
        currentCache.setFileName(fromUri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.TO_PATH", currentCache.getPath(fromUri));
        intent.putExtra("com.mivorio.dev712412.app984435.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", autoPlay);
        // The downloader receiver reads AUDIO_CACHE_FILENAME from each downloader broadcast to
        // decide between updating the active map and asking the updater to record the file in
        // another cache file.
        intent.putExtra("com.mivorio.dev712412.app984435.extra.AUDIO_CACHE_FILENAME", currentName);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.TIMESTAMP", System.currentTimeMillis());
        if (onSuccess != null)
            intent.putExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT", onSuccess);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.OVERWRITE", overwrite);
        ArrayList<String> list = new ArrayList<String>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev712412.app984435.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        // Added only after the service has been started, so failed early returns never leave a URI
        // marked pending.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to the downloader as a
     * CANCEL action; pendingDownloads and the counter change only when the resulting CANCELLED
     * broadcast reaches the downloader receiver.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.CacheState cacheState = currentCache.getStatus(fromUri);
        if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING)
            return;
        Intent intent = new Intent("com.mivorio.dev712412.app984435.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev712412.app984435.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev712412.app984435.extra.AUDIO_CACHE_FILENAME", currentName);
        startService(intent);
    }

    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    /**
     * Attached to every map this service creates or adopts, turning deletions made by the map into
     * DELETED or ERROR broadcasts. It is declared before currentCache because instance fields
     * initialize in order, so the map built below receives a non-null callback.
     */
    private AudioCacheMap.AudioCacheDeleteListener deleteCallback = new AudioCacheMap.AudioCacheDeleteListener() {
        @Override
        public void onDeleted(String fromUri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built at construction without a status listener, because statusCallback is initialized after
     * it; onCreate attaches the listener. onDestroy sets it to null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Each change stamps lastChangeTime, which drives saveIfChanged, then broadcasts STATUS_CHANGE
     * with the enum name and the URI, then calls the external listener if one is set.
     */
    private AudioCacheStatusListener statusCallback = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev712412.app984435.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(fromUri, state);
        }
    };

    /**
     * Starts a save of the active map only when a change is newer than the last confirmed save.
     * lastSaveTime moves only when SAVED arrives, so a repeat call before then is stopped by the
     * pendingSaveName check in startSaver.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentName, currentCache);
        }
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always writes the active map, but under the given name, which from a SAVE_CACHE intent can
     * differ from currentName.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Asks the loader for another cache file with MERGE_AND_DELETE set, skipping the active name
     * and names flagged not found. pendingLoadName is left alone; the loader receiver recognises
     * these results by the flag instead.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev712412.app984435.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Selecting the active name does nothing. With a named active cache, it is saved and the
     * switch skips merging. With an unnamed active map, the switch merges it into the selected
     * cache when a different map is already registered under that name. With no map at all, it
     * switches without merging.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (currentCache != null) {
            if (fileName.equals(currentName))
                return;
            if (currentName != null && currentName.length() > 0) {
                saveCurrent();
                switchToCache(fileName, false);
                return;
            }
            switchToCache(fileName, true);
            return;
        }
        switchToCache(fileName, false);
    }

    /**
     * Binding hands the client a ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * On API 26 and later the "audio_cache" channel is created with low importance, hidden on the
     * lock screen, and with no badge, lights or vibration. Each receiver is registered only with
     * the local broadcast manager, so only in-process broadcasts reach it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing or shared EMPTY map is replaced so that the status listener below is never
        // attached to the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev712412.app984435.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev712412.app984435.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.mivorio.dev712412.app984435.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev712412.app984435.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev712412.app984435.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev712412.app984435.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev712412.app984435.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev712412.app984435.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // A fresh registration starts with no save in flight, so the first save for any
                // name is allowed.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev712412.app984435.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev712412.app984435.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev712412.app984435.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev712412.app984435.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Likewise no load is in flight, and "" lets startLoader accept any non-empty
                // name.
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev712412.app984435.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev712412.app984435.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev712412.app984435.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }

    }

    /**
     * Receivers are unregistered before saveIfChanged, so a save started here runs in the saver
     * service but its SAVED result no longer reaches this instance. Listeners are detached from
     * the map because it can stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not restart
     * the service with a null intent after killing it. The return value of download is dropped;
     * callers learn the outcome from the broadcasts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev712412.app984435.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.mivorio.dev712412.app984435.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FILENAME");
            // When neither the extra nor currentName gives a name, the empty or null name reaches
            // startSaver, which ignores it.
            if ((filename == null || filename.length() == 0)
                    && currentName != null && currentName.length() > 0)
                filename = currentName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev712412.app984435.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set the save happens only when hasChangedSinceSave is true;
            // without it the save always starts.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.mivorio.dev712412.app984435.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentName != null && currentName.length() > 0)
                filename = currentName;
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev712412.app984435.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev712412.app984435.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev712412.app984435.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.mivorio.dev712412.app984435.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A result belongs to the active map when its cache file name equals currentName, or when the
     * URI is already an item of the active map. The local boolean named currentCache shadows the
     * field, so the map itself is reached through AudioCacheService.this.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the cache currently in use
            boolean currentCache = cacheFileName != null && cacheFileName.equals(currentName);
            // Marks the item DOWNLOADING and tracks it as pending, so a later download call for
            // the same URI returns early, then relays the event as the AudioCache DOWNLOADING
            // broadcast.
            if ("com.mivorio.dev712412.app984435.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.currentCache.contains(fromUri))) {
                    String toFilePath = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev712412.app984435.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev712412.app984435.extra.TO_PATH", toFilePath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // Both halves can run for one result: a URI present in the active map whose cache name
            // differs updates the active map and is also sent to the updater for its own cache
            // file.
            if ("com.mivorio.dev712412.app984435.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String toFilePath = null;
                    if (currentCache || AudioCacheService.this.currentCache.contains(fromUri)) {
                        toFilePath = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The success intent supplied to download travels in the downloader's
                            // broadcast; a cancelled PendingIntent is ignored.
                            PendingIntent id = intent.getParcelableExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT");
                            if (id != null) {
                                try {
                                    id.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Only downloads this service counted may lower the counter: those for the
                        // active cache name or still in pendingDownloads. The check must run
                        // before the removal below, because removing first would make isPending
                        // false.
                        boolean startedFromService = false;
                        if (currentCache || isPending(fromUri)) {
                            startedFromService = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toFilePath);
                        if (startedFromService) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The updater receives all of the downloader's extras plus the cache file
                    // name, key and path; its result arrives at AudioCacheUpdaterReceiver.
                    if (!currentCache) {
                        // the download belongs to another cache file, let the updater record it there
                        toFilePath = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toFilePath != null && !toFilePath.isEmpty()) {
                            Intent updateData = new Intent("com.mivorio.dev712412.app984435.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateData.putExtras(intent.getExtras());
                            updateData.putExtra("com.mivorio.dev712412.app984435.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateData.putExtra("com.mivorio.dev712412.app984435.extra.KEY", fromUri);
                            updateData.putExtra("com.mivorio.dev712412.app984435.extra.PATH", toFilePath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateData);
                        }
                    }
                }
            }
            // Shows the file name after the last '/' or, failing that, the last '\\':
            // "/data/cache/x1.mp3" shows "x1.mp3", and a path with neither shows unchanged. Byte
            // counts are cast to int for setProgress.
            if ("com.mivorio.dev712412.app984435.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.currentCache.contains(fromUri))) {
                    long bytesDownloaded = intent.getLongExtra("com.mivorio.dev712412.app984435.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev712412.app984435.extra.TOTAL_BYTES", 0);
                    String filePathName = "";
                    String toFilePath = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.TO_PATH");
                    if (toFilePath != null) {
                        filePathName = toFilePath;
                        int pos = toFilePath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toFilePath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filePathName = toFilePath.substring(pos + 1);
                        }
                    }
                    android.app.Notification notification = getNotificationBuilder()
                            .setContentText(filePathName)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                    // Posting under the foreground notification id replaces the foreground
                    // notification with this progress version.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED and, for a counted download, drops it from pending and
            // releases one unit of the counter.
            if ("com.mivorio.dev712412.app984435.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.currentCache.contains(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR and relays an AudioCache ERROR broadcast whose FILE extra holds
            // the downloader's message when one is given, or broadcastError's empty FILE
            // otherwise, then releases a counted download like CANCELLED.
            if ("com.mivorio.dev712412.app984435.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.currentCache.contains(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev712412.app984435.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for pendingSaveName. Every outcome clears it, allowing the next save of
     * that name, and starts the queued load. Only SAVED advances lastSaveTime, so after a cancel
     * or error hasChangedSinceSave stays true and the next release tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev712412.app984435.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev712412.app984435.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            if ("com.mivorio.dev712412.app984435.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            if ("com.mivorio.dev712412.app984435.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE adopts the loaded map as current; without it, the loaded cache
     * is applied only if it is still the active name. CANCELLED, FILE_NOT_FOUND and ERROR for
     * plain loads count only when they match pendingLoadName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev712412.app984435.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // merge the current cache into the loaded one, then delete the loaded file
                    boolean success = false;
                    // Example: active "b", merge of "a": the map registered for "a" receives b's
                    // items, becomes current and is registered as "b", the file for "a" in the
                    // app's files directory is deleted, "a" is flagged not found and dropped from
                    // the registry.
                    if (filename.length() > 0 && !filename.equals(currentName)) {
                        AudioCacheMap cache = findCache(filename);
                        if (cache != null) {
                            cache.deleteListener = deleteCallback;
                            cache.statusListener = statusCallback;
                            if (cache != currentCache && currentCache != null) {
                                cache.mergeFrom(currentCache);
                            }
                            currentCache = cache;
                            registerCache(currentName, currentCache);
                            success = true;
                            File file = getFileStreamPath(filename);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                    }
                                });
                                task.execute(filePath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (sCaches != null) {
                                sCaches.remove(filename);
                            }
                        }
                    }
                    // Stamping lastChangeTime makes the next saveIfChanged write the merged map
                    // under the active name.
                    if (success) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load that finishes after another cache was selected is ignored. With merge
                    // on, items the current map gathered while loading are merged into the map
                    // registered for this name, when that is a different object.
                    if (filename.equals(currentName)) {
                        switchToCache(filename, true);
                        if (filename.equals(queuedName))
                            queuedName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.mivorio.dev712412.app984435.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            }
            // For merge requests the name is flagged so loadAndMerge never asks again; for a plain
            // load of the pending name an ERROR is broadcast and the active map stays as the empty
            // one switchToCache created.
            if ("com.mivorio.dev712412.app984435.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev712412.app984435.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
            // Errors from merge loads are dropped without a flag, so loadAndMerge may request that
            // file again.
            if ("com.mivorio.dev712412.app984435.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev712412.app984435.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of SET_DOWNLOADED requests sent for downloads that belong to another cache
     * file. SAVED fires the autoplay intent if flagged and broadcasts DOWNLOADED in every case,
     * releasing the counter only for a key pending here; CANCELLED and ERROR only release a
     * pending key and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app984435.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent id = intent.getParcelableExtra("com.mivorio.dev712412.app984435.extra.AUTOPLAY_INTENT");
                    if (id != null) {
                        try {
                            id.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only a key still pending was counted by this service, so only then are
                // pendingDownloads and the counter changed.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            if ("com.mivorio.dev712412.app984435.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // A cancelled update of a pending key ends its download for this service, with the
                // same release as a SAVED result but no DOWNLOADED broadcast.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev712412.app984435.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev712412.app984435.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // An updater error is handled like a cancel: a pending key is dropped and
                // released, and no error broadcast is sent.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
