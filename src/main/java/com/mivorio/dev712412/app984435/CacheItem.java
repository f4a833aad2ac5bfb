/*
 * A plain mutable record of one cache entry, holding the state that AudioCacheStatusListener
 * reports. empty() gives a blank placeholder where no entry exists.
 */
package com.mivorio.dev712412.app984435;

/**
 * One entry of an AudioCacheMap: the uri it is kept under, the file of its offline copy, whether
 * that copy is complete, and the entry's download or playback state.
 */
public class CacheItem {

    /** Its name is what AudioCacheService sends as the STATUS extra of a STATUS_CHANGE broadcast. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The uri of the track. */
    public String key = "";
    /** A file name in the cache directory, or an absolute path. */
    public String fileName = "";
    /** True when the offline copy is complete. */
    public boolean cached;
    /**
     * A new or empty entry starts at NONE and not cached, with an empty key and file name.
     */
    public CacheState state = CacheState.NONE;
    public int size;

    /** A blank entry, returned where no entry exists. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
