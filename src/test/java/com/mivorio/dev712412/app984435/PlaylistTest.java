/*
 * Checks Playlist navigation and AudioItem parceling on three asset tracks built directly by
 * PlaylistExpander, with no resources or services involved. Each test sets the repeat and shuffle
 * modes and reads getCurrentIndex after next or previous; the index becomes -1 when playback runs
 * past the last track with nothing repeating.
 */
package com.mivorio.dev712412.app984435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        // Four parallel arrays: files, titles, descriptions and types, each one entry per track.
        Playlist playlist = new Playlist.PlaylistExpander("Audio543556/playlist_69", "Audio543556")
                .expand(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"})
                .build();
        playlist.repeatMode = repeat;
        return playlist;
    }

    @Test
    public void trackEndStopsAfterLastTrackWhenRepeatIsOff() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        // A fresh playlist has no current track, so the first automatic advance lands on index 0.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackReplaysOnTrackEndButManualNextMovesOn() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        // ONE_TRACK repeats only on AUTOMATIC advance. MANUAL moves on and, as the next step
        // shows, wraps from 2 back to 0.
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAndPreviousWrapsBack() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsCurrentTrackAndVisitsEveryTrackOnce() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        Playlist copy = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffling keeps the current track at index 1. Indices keep naming positions in the
        // original list; only the visiting order changes.
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(playlist.getCurrentIndex());
        for (int i = 0; i < 2; i++) {
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            seen.add(playlist.getCurrentIndex());
        }
        // Three distinct indices over the current track and two advances mean each track was
        // visited once.
        assertEquals(3, seen.size());
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        // The copy has SHUFFLE mode set but was never shuffled.
        assertFalse(copy.hasSameOrder(playlist));
        copy.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // With SEQUENTIAL, the copy matches a plain three-track list whatever that list's repeat
        // mode.
        assertTrue(copy.hasSameOrder(threeTracks(Playlist.RepeatMode.ALL_TRACKS)));
    }

    @Test
    public void audioItemTravelsInAParcel() {
        AudioItem item = threeTracks(Playlist.RepeatMode.OFF).getItem(1);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // The artist set after building survives the parcel, and the type read from "asset" comes
        // back as ASSET.
        assertEquals("b.wav B Artist ASSET", copy.uri + " " + copy.title + " " + copy.artist + " " + copy.type);
        assertTrue(copy.isSameAs(item));
    }
}
