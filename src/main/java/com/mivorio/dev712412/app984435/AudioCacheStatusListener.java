/*
 * Callback through which an AudioCacheMap reports each entry's new state.
 */
package com.mivorio.dev712412.app984435;

/**
 * Told by an AudioCacheMap whenever setStatus changes an entry's state.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
