/*
 * Reads the tags of one bundled asset on a worker thread and hands the result, or null on failure,
 * to a MetadataCallback on the main thread. The caller passes a single open AssetFileDescriptor to
 * execute, and from then on the task owns it and closes it whatever happens.
 */
package com.mivorio.dev712412.app984435;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Start offset and length pick the asset's slice out of the package file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Both cleanups run in finally, so the retriever and the descriptor are freed on
            // success and on failure alike.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor is gone already.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata md) {
        callback.onMetadata(md);
    }
}
