/*
 * Immutable value built only by parse or taken from empty. The counts keep the order of the status
 * line. A page that does not parse yields null, and StreamInfoTask2 then hands out EMPTY instead.
 */
package com.mivorio.dev712412.app984435;

/**
 * Status of a SHOUTcast stream as its /7.html page reports it: server status, listener counts,
 * bitrate and the title of the song playing.
 */
public final class TrackMetadata2 {
    /**
     * All counts and the status are 0 and the title is empty, so status reads as down.
     */
    private static final TrackMetadata2 EMPTY = new TrackMetadata2(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is up. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    private TrackMetadata2(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no stream data"; callers compare it by reference. */
    public static TrackMetadata2 empty() {
        return EMPTY;
    }

    /** The song playing, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the SHOUTcast v1 status line, e.g. {@code <html><body>3,1,7,100,5,128,Artist - Song</body></html>}:
     * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
     * the song title (which may itself hold commas). Returns null when the page is not such a line.
     */
    public static TrackMetadata2 parse(String page) {
        // Markup is stripped, then the text is trimmed. The limit of 7 keeps commas inside the
        // title, so "3,1,7,100,5,128,A, B - C" gives fields[6] = "A, B - C".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Maps line order to fields: [0] current, [1] status, [2] peak, [3] max, [4] unique,
            // [5] bitrate. In the example, 3,1,7,100,5,128 gives current 3, status 1, peak 7, max
            // 100, unique 5 and bitrate 128. The title is kept untrimmed.
            return new TrackMetadata2(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
