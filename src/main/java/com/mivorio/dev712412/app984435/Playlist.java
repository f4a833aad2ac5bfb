/*
 * Keeps tracks, a current index and a stored shuffle order in one object. next and previous walk
 * the effective play order: the stored order while shuffling, as long as its length matches the
 * item count, and otherwise 0..n-1. toJson and fromJson map the whole state, order and index
 * included, to JSON for PlaylistLoader, which adds a save time and reads or writes app-private
 * files. PlaylistExpander collects items from resource arrays or remote .m3u files, and its build
 * makes a new Playlist, shuffled when asked.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a shuffled play order and a repeat mode. A
 * screen and AudioService share one instance. {@link PlaylistExpander} builds it from the track
 * arrays of a screen, {@link PlaylistLoader} stores it as JSON in app-private storage.
 */
public class Playlist {

    /**
     * SHUFFLE changes the play order only once shuffle has filled order for the current item
     * count.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    /**
     * One generator shared by all playlists, used only by shuffle.
     */
    private static final Random random = new Random();

    /** The key the screen gives its playlist ("AudioNNNNNN/playlist_K"). */
    public String id = "";
    /** The class name of the screen that owns the playlist. */
    public String title = "";
    /** Asset sub-folder of the asset tracks; "" when they lie at the top of the assets. */
    public String folder = "";
    /**
     * Free texts stored to and restored from JSON; a missing key reads back as an empty string.
     */
    public String description = "";
    public String author = "";
    public String imageUrl = "";
    public String link = "";
    /**
     * Setting SHUFFLE alone leaves order stale or empty, so play stays sequential until shuffle
     * runs.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player did with this list when a screen last looked. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * No public method adds or removes items; only fromJson and PlaylistExpander.build fill the
     * list, so the size is fixed once a playlist is made.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in shuffled play order, used while shuffleMode is SHUFFLE. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; next then starts at the first entry of the play order.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    /** The item at i, or null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** The current index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes i current; an index out of range leaves no current item. */
    public void setCurrentIndex(int i) {
        // With 3 items, setCurrentIndex(3) and setCurrentIndex(-5) both give -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public String getItemUri(int i) {
        // Null both for a bad index and for an item whose uri is null.
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    /** Index of the first item that is the same track as item, or -1. */
    public int indexOf(AudioItem item) {
        // With duplicates, the first match wins; items are compared with AudioItem.areSame.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            // Null-aware: a null uri matches the first item whose uri is null.
            if (itemUri == null ? uri == null : itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new random play order that starts with the current item. */
    public void shuffle() {
        // Uses the item count at call time; if the count later differs, playOrder ignores this
        // order.
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        // Fisher–Yates: each position i swaps with a random j in 0..i, so every order is equally
        // likely.
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Trace: with current 2, a draw of [3, 2, 0, 1] becomes [2, 3, 0, 1]; with no current item
        // (-1) nothing matches and the draw stays as it is.
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    /**
     * Steps forward in play order. A track that ends is played again under ONE_TRACK; after the
     * last track playback wraps to the first under ALL_TRACKS and ends (no current item) under
     * OFF. A manual step always moves on, and wraps from the last track to the first.
     */
    public void next(AdvanceReason reason) {
        int[] sequence = playOrder();
        // An empty list never has a current item.
        if (sequence.length == 0) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK keeps the index only when a track is current; with none, it steps as OFF does.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // With order [2, 0, 1] and current 0, position 1 leads to 1; from 1, the last position,
        // MANUAL or ALL_TRACKS go to 2 and OFF gives -1. No current item gives position -1, so the
        // step lands on the first entry.
        int position = positionOf(sequence, currentIndex);
        if (position + 1 < sequence.length) {
            currentIndex = sequence[position + 1];
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[0];
        } else {
            currentIndex = -1;
        }
    }

    /** Steps back in play order; from the first track (or none) it goes to the last. */
    public void previous() {
        int[] sequence = playOrder();
        if (sequence.length == 0) {
            currentIndex = -1;
            return;
        }
        int position = positionOf(sequence, currentIndex);
        // previous ignores repeatMode: with order [2, 0, 1], it goes to 1 both from 2 and from no
        // current item.
        currentIndex = position > 0 ? sequence[position - 1] : sequence[sequence.length - 1];
    }

    /** The same playlist (same id), though maybe another instance or another state of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only; a null id never counts as the same, not even against another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean isIdentical(Object other) {
        return other == this;
    }

    /** This instance, or the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Items are compared pairwise in index order, then the effective play orders, so a
        // sequential list and a shuffled one whose order is 0..n-1 count as the same.
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * True when the track arrays hold an entry that must be expanded in the background (a remote
     * .m3u playlist), so the screen loads its list through its playlist manager.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        // Only the type tokens are read, and a single PLAYLIST token is enough.
        for (String token : context.getResources().getStringArray(trackTypesArrayRes)) {
            if (AudioItem.Type.fromToken(token) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before two playlists are compared; there is nothing to prepare. */
    public static void prepare() {
    }

    /**
     * While it applies, the stored array itself is returned, so callers must not change it. An
     * order saved for another item count, for example 0 entries for 4 items, is ignored and 0..3
     * is used instead.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size()) {
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * -1 when index is not in the sequence, for example when there is no current item.
     */
    private static int positionOf(int[] sequence, int index) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The keys here must match fromJson. Enums are written by name and each track type by its
     * token, and order is written even when play is sequential.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("description", description);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("link", link);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray orderJson = new JSONArray();
        for (int index : order) {
            orderJson.put(index);
        }
        json.put("order", orderJson);
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            itemJson.put("type", item.type.token());
            itemsJson.put(itemJson);
        }
        json.put("items", itemsJson);
        return json;
    }

    /**
     * id, shuffleMode, repeatMode, playerState, items, order and currentIndex, and each item's uri
     * and type, are required; the other keys default to empty strings.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.title = json.optString("title");
        playlist.folder = json.optString("folder");
        playlist.description = json.optString("description");
        playlist.author = json.optString("author");
        playlist.imageUrl = json.optString("imageUrl");
        playlist.link = json.optString("link");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        JSONArray itemsJson = json.getJSONArray("items");
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.optString("title"),
                    itemJson.optString("description"), AudioItem.Type.fromToken(itemJson.getString("type")));
            item.artist = itemJson.optString("artist");
            item.album = itemJson.optString("album");
            item.year = itemJson.optString("year");
            playlist.items.add(item);
        }
        // order is taken as stored; if its length differs from the item count, playOrder ignores
        // it.
        JSONArray orderJson = json.getJSONArray("order");
        playlist.order = new int[orderJson.length()];
        for (int i = 0; i < playlist.order.length; i++) {
            playlist.order[i] = orderJson.getInt(i);
        }
        // Must come after the item loop: setCurrentIndex checks the index against the loaded items
        // and turns an out-of-range one into -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Reads and writes a playlist file in app-private storage: a JSON object with the save time
     * ("timestamp", ms) and the playlist. {@link #state} may be set to CANCELLED from another
     * thread; a load in progress then stops.
     */
    public static class PlaylistLoader {

        /**
         * PENDING becomes RUNNING in begin, then FINISHED in end or FAILED in a catch; begin and
         * end leave CANCELLED in place.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        /**
         * The playlist to save, or the one parsed from body by getPlaylist and then cached.
         */
        private Playlist playlist;
        /**
         * The file's playlist JSON, held between load and the first getPlaylist so that it is
         * parsed only when asked for.
         */
        private JSONObject body;

        /** A loader that reads a file. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when there is none and
         * IOException when it cannot be read or is not a playlist file.
         */
        public void load(Context context, String filename) throws IOException {
            begin();
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read of up to 8192 bytes. Returning here skips
                        // parsing, so no new body is read and the state stays CANCELLED, while the
                        // finally block still closes the stream.
                        if (isCancelled()) {
                            return;
                        }
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The whole file is buffered before parsing and decoded as UTF-8, matching save.
                JSONObject root = new JSONObject(text.toString("UTF-8"));
                timestamp = root.getLong("timestamp");
                body = root.getJSONObject("playlist");
                end();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist of the file read by {@link #load} (null when none was read). Throws
         * IOException when the playlist in the file is broken.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // Parsing happens once: body is cleared afterwards, and later calls return the cached
            // playlist. A loader made with a playlist and never loaded returns that playlist.
            if (body != null) {
                try {
                    playlist = fromJson(body);
                } catch (JSONException e) {
                    state = LoaderState.FAILED;
                    throw new IOException(e.getMessage(), e);
                }
                body = null;
            }
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                // Taken before writing, so the field equals the saved value.
                timestamp = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("timestamp", timestamp);
                // Requires a playlist, given to the constructor or read by getPlaylist.
                root.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void begin() {
            // A cancel made before the call survives, so isCancelled stays true.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        private void end() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays of a screen (files, titles,
     * descriptions, type tokens). A screen builds a list of plain tracks in place with
     * {@link #addTracks}; a playlist manager expands one in the background with {@link #expand},
     * which fetches each "playlist" entry (a remote .m3u) and puts its lines in its place as
     * "stream" tracks. {@link #cancel} may be called from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Applies separately to connecting and to each read of an .m3u fetch: 15 seconds.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /** The playlist's id ("AudioNNNNNN/playlist_K"). */
        public String key = "";
        /** The class name of the owning screen, the playlist's title. */
        public String ownerClassName = "";
        /**
         * These settings and texts are copied into the playlist by build.
         */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description = "";
        public String author = "";
        public String imageUrl = "";
        public String link = "";

        /**
         * Filled in call order by addTracks and expand; build copies the items into the new
         * playlist without clearing them here.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * pending stays true until expand starts, and running is true only while expand runs;
         * addTracks changes neither. volatile lets another thread read them.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * The context is not used, and key and ownerClassName keep their defaults.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            key = id;
            ownerClassName = title;
        }

        /** Adds the tracks of the four string arrays as they are, without fetching anything. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // files sets the count; titles, descriptions and types must be at least as long.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromToken(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, putting the lines of each "playlist" entry's .m3u in its place. An
         * entry whose .m3u cannot be fetched is left out. Stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // running is set before pending is cleared, so an observer never sees both false
            // before the work is done.
            running = true;
            pending = false;
            try {
                // Cancel is checked before each entry; tracks already added stay, and build can
                // still use them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(trackTypes[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        try {
                            items.addAll(fetchPlaylist(files[i], titles[i], descriptions[i]));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                // running is cleared even when an entry throws.
                running = false;
            }
            return this;
        }

        /**
         * The "stream" tracks named by the .m3u at url, titled by its #EXTINF lines where given,
         * else by the entry's title.
         */
        private List<AudioItem> fetchPlaylist(String url, String title, String description) throws IOException {
            List<AudioItem> found = new ArrayList<AudioItem>();
            // base resolves relative lines: "track.mp3" in a list at ".../dir/list.m3u" becomes
            // ".../dir/track.mp3".
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Only 200 is accepted; any other code, other 2xx codes included, drops the entry
                // through expand's catch.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String itemTitle = null;
                    String line;
                    // A cancel is noticed at the next line; the tracks found so far are still
                    // returned and added.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        // "#EXTINF:123,Artist - Song" titles the next track "Artist - Song"; an
                        // #EXTINF line without a comma clears the pending title.
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            itemTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String itemUri = new URL(base, line).toString();
                            found.add(new AudioItem(itemUri, itemTitle != null ? itemTitle : title, description, AudioItem.Type.STREAM));
                            // A title serves one track only; the next track falls back to the
                            // entry's title unless another #EXTINF comes before it.
                            itemTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            return found;
        }

        /** The playlist: id from key, title from ownerClassName, the modes, texts and tracks. */
        public Playlist build() {
            // Each call makes a new Playlist with no current item, so the shuffle below puts no
            // particular track first.
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = ownerClassName;
            playlist.folder = "";
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.items.addAll(items);
            // Without SHUFFLE, order stays empty and playOrder is sequential.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Only sets the flag; a fetch blocked on the network notices it after its next line or
         * after its timeout.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
