/*
 * Reads the tags on a background thread and hands the result, possibly null, to the callback on
 * the main thread.
 */
package com.mivorio.dev712412.app984435;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (http or https URI) or of a local path.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote sources go through the overload that takes request headers, here an empty
                // map, so no extra headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // Null both when the source has none of the read tags and when reading fails, so the
            // callback cannot tell the two apart.
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in every path, because a retriever holds native resources until
                // release.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata md) {
        callback.onMetadata(md);
    }
}
