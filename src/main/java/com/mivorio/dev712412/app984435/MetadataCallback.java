package com.mivorio.dev712412.app984435;

/**
 * Receives the tags a {@link StreamInfoTask} or {@link AssetInfoTask} read, on the main thread.
 */
public interface MetadataCallback {
    /** md is null when nothing could be read. */
    void onMetadata(TrackMetadata md);
}
