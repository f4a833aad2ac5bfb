/*
 * Answers storage and download questions with static checks: cache use follows whether external
 * storage is mounted for writing, and auto-download is always on.
 */
package com.mivorio.dev712412.app984435;

import android.os.Environment;

/**
 * When offline copies may be kept and queued downloads resumed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** True when external storage, where the cache directory lies, is mounted for writing. */
    public static boolean isStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY rather than MEDIA_MOUNTED, so it gives
        // false here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether a downloaded copy stays in use: as long as its storage is there. */
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    /** Whether entries left QUEUED are downloaded again when a screen syncs its cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
