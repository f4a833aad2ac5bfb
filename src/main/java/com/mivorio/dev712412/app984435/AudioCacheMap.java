/*
 * Keeps the entries of one cache file in a LinkedHashMap in insertion order, stored as a JSON
 * array by load and save. Setters go through entry, which creates a missing entry via put, and put
 * alone enforces capacity by evicting from the oldest end. Re-putting an existing key keeps its
 * place, so oldest means first inserted, not least recently used. Every access to items happens
 * under this map's monitor; deleteListener is called inside it, statusListener outside.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache entries of one cache file, by track uri, at most capacity of them; adding one more
 * evicts the oldest and deletes its offline copy. The file is kept in the app's private files
 * (Context.getFileStreamPath); the copies lie in the audio cache directory on external storage.
 * Methods may be called from several threads.
 */
public class AudioCacheMap {

    public interface AudioCacheDeleteListener {
        void onDeleted(String fromUri, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Notified only by setStatus and setState(key, int, state), never by the plain setState or the
     * other setters.
     */
    public AudioCacheStatusListener statusListener;
    /**
     * Called from put, with this map's monitor held, once per evicted entry whose copy was
     * complete.
     */
    public AudioCacheDeleteListener deleteListener;

    /**
     * put evicts until the size is at most this; with zero or less, each put evicts everything,
     * including the item just added.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, AudioCacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Reads the entries of the named file into this map; throws FileNotFoundException without it. */
    public void load(Context context, String fileName, CancelSignal signal) throws IOException {
        String text;
        // openFileInput throws FileNotFoundException when the file is absent, which
        // AudioCacheLoader reports as FILE_NOT_FOUND.
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // A cancelled read stops early and leaves partial text, which the check below keeps
            // from being parsed.
            while ((count = in.read(buffer)) != -1 && !signal.isCancelled())
                bytes.write(buffer, 0, count);
            text = bytes.toString("UTF-8");
        } finally {
            in.close();
        }
        if (signal.isCancelled())
            return;
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length() && !signal.isCancelled(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.key = object.getString("key");
                // Missing optional fields default to an empty fileName, cached false, state NONE
                // and size 0; a missing key throws JSONException, and an unknown state name makes
                // valueOf throw.
                item.fileName = object.optString("fileName", "");
                item.cached = object.optBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
                item.size = object.optInt("size");
                // Each item takes the monitor on its own, so other threads can see a partly loaded
                // map.
                synchronized (this) {
                    put(item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both kinds of parse failure become IOException with the cause kept, so
            // AudioCacheLoader reports them as ERROR.
            throw new IOException("Unreadable cache file " + fileName, e);
        }
    }

    /** Writes all entries to the named file; nothing is written once the signal is raised. */
    public void save(Context context, String fileName, CancelSignal signal) throws IOException {
        // The JSON is built under the monitor but written after it is released; entries go out in
        // map order, oldest first, so load restores the same order.
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    if (signal.isCancelled())
                        return;
                    JSONObject object = new JSONObject();
                    object.put("key", item.key);
                    object.put("fileName", item.fileName);
                    object.put("cached", item.cached);
                    object.put("state", item.state.name());
                    object.put("size", item.size);
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the entry's offline copy is complete. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The entry, or a blank one when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The blank item is never stored, so changes made to it do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getKey(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.key : "";
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The absolute path of an entry's copy (empty while it has no file name), given its key, or of
     * a file given by name; an absolute path is returned as it is.
     */
    public synchronized String getPath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() == 0)
            return "";
        String name = keyOrFileName;
        CacheItem item = items.get(keyOrFileName);
        // A matching key wins; only when no entry has this key is the argument taken as a file
        // name.
        if (item != null) {
            name = item.fileName;
            if (name == null || name.length() == 0)
                return "";
        }
        // Example: an entry with fileName "x_a.mp3" resolves to getDirectory() plus "/x_a.mp3",
        // while a path stored by setPath comes back as stored.
        if (new File(name).isAbsolute())
            return name;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The app's audio cache directory on external storage; it may not exist yet. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev712412.app984435/files/audio_cache").getAbsolutePath();
    }

    /**
     * A file name for the key: the last segment of its path, reduced to safe characters and
     * prefixed with the key's hash, numbered when another entry already uses it.
     */
    public synchronized String createFileName(String key) {
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0)
            name = name.substring(0, end);
        // With no slash lastIndexOf gives -1, so the whole string is kept; a key ending in a slash
        // leaves an empty name, which becomes "audio".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0)
            name = "audio";
        name = Integer.toHexString(key.hashCode()) + "_" + name;
        String candidate = name;
        // Numbers are tried from 1 on the unnumbered base, so a clash gives
        // "<hash>_My_Song-1.mp3", then "-2"; the key's own entry never counts as a clash, and only
        // this map's entries are checked, not files on disk.
        for (int n = 1; isUsedByOther(candidate, key); n++) {
            int dot = name.lastIndexOf('.');
            candidate = dot > 0 ? name.substring(0, dot) + "-" + n + name.substring(dot) : name + "-" + n;
        }
        return candidate;
    }

    /**
     * Linear scan over all entries; callers must hold the monitor, as createFileName does.
     */
    private boolean isUsedByOther(String fileName, String key) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName) && !key.equals(item.key))
                return true;
        }
        return false;
    }

    /** Sets the entry's state and tells the status listener. */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // Read once into a local so that a concurrent reassignment to null between the check and
        // the call cannot make it fail.
        AudioCacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /** Sets the entry's state without telling the status listener. */
    public synchronized void setState(String key, CacheItem.CacheState state) {
        entry(key).state = state;
    }

    /** A non-zero downloadState marks the copy complete, zero marks it absent; then as setStatus. */
    public void setState(String key, int downloadState, CacheItem.CacheState state) {
        // The two steps take the monitor separately, so another thread may see the new cached flag
        // with the old state.
        setDownloaded(key, downloadState != 0);
        setStatus(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).cached = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        entry(key).size = size;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public synchronized void setPath(String key, String absolutePath) {
        entry(key).fileName = absolutePath;
    }

    /** Copies in the entries of the other map that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's monitor and added under this one, so the two
        // monitors are never held together.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem copy = new CacheItem();
                copy.key = item.key;
                copy.fileName = item.fileName;
                copy.cached = item.cached;
                copy.state = item.state;
                copy.size = item.size;
                copies.add(copy);
            }
        }
        synchronized (this) {
            for (CacheItem copy : copies) {
                // Entries already here win. Merged ones are inserted as the newest, so if the
                // total passes capacity, put evicts this map's oldest entries first.
                if (!items.containsKey(copy.key))
                    put(copy);
            }
        }
    }

    /**
     * Callers must hold the monitor. With capacity zero or less the new entry is evicted at once,
     * so the setter writes to a detached item.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        items.put(item.key, item);
        Iterator<CacheItem> oldest = items.values().iterator();
        while (items.size() > capacity) {
            CacheItem evicted = oldest.next();
            oldest.remove();
            // Example: with capacity 2 holding A and B, putting C evicts A; A's file is deleted
            // and reported only if its copy was complete.
            if (evicted.cached) {
                String path = getPath(evicted.fileName);
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(evicted.key, path, deleted);
            }
        }
    }
}
