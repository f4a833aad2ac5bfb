/*
 * Describes one playlist track and carries it between components as a Parcelable. The Type enum
 * maps to and from lower-case tokens. areSame compares tracks by uri alone, and isRemote decides
 * from the URL scheme whether the track comes over the network. writeToParcel and CREATOR must
 * write and read the same seven strings in the same order, with the type carried by its enum name.
 */
package com.mivorio.dev712412.app984435;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset path relative to the playlist's folder, or an http(s) URL,
 * with the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named in the track_types arrays by its lower-case token: a bundled asset, a
     * remote file, a live radio stream, or a remote .m3u playlist that expands into streams.
     */
    public enum Type {
        ASSET, STREAM, LIVE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        public String token() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromToken(String token) {
            // Trims and upper-cases the token, so " Live " gives LIVE. An unknown token makes
            // valueOf throw IllegalArgumentException.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Texts start as empty strings so a default item has no nulls, but an item read from a parcel
     * can hold null strings.
     */
    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A blank item, for when there is no track to name. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Same track: both null, or both with the same uri. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Only uri counts: two items with different titles but the same uri are the same track.
        return a.uri == null ? b.uri == null : a.uri.equals(b.uri);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file that can be stored locally (callers leave out live streams themselves). */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** The uri is a web URL. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels as its enum name, not its token, so the reader can use valueOf
        // directly. A null type becomes a null string and is read back as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Fields are read in exactly the order writeToParcel wrote them. Changing one side
            // alone shifts every later field.
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = typeName == null ? null : Type.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
