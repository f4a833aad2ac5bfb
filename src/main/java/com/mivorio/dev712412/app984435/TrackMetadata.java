/*
 * Holds the five tags that the retriever reports as strings, filled by from on whichever thread
 * calls it. Callers get null rather than an all-null object when none of the tags is present.
 */
package com.mivorio.dev712412.app984435;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a media file. A field is null when the file does not carry that tag.
 */
public final class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /** Reads the tags of the retriever's data source; null when it has none of them. */
    static TrackMetadata from(MediaMetadataRetriever retriever) {
        TrackMetadata md = new TrackMetadata();
        // extractMetadata returns null for a tag the source lacks, so each field is null on its
        // own.
        md.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        md.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        md.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        md.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        md.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Only when all five are missing does the whole result become null. A single tag is enough
        // to return the object.
        if (md.title == null && md.artist == null && md.album == null && md.year == null && md.genre == null) {
            return null;
        }
        return md;
    }
}
