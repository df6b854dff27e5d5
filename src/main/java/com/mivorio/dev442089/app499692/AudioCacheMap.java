/*
 * Keeps one track record per key in a LinkedHashMap and writes it to, and reads it from, a JSON
 * index file. The accessors lock the map itself. The setters reach a record through entry(), which
 * creates a missing key and trims to capacity, so any write can evict the least recently used
 * track and delete its downloaded file, reported to deleteListener. Status writes go to
 * statusListener while the lock is held. toJson writes the entries in map order and load reads
 * them back in that order.
 */
package com.mivorio.dev442089.app499692;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory index of one cache file: per key (a track's uri) its cached flag, status, stored
 * size and file path. Thread-safe. Beyond its capacity the least recently used entry is dropped,
 * and a cached file of that entry deleted.
 */
public class AudioCacheMap {

    /**
     * Told of each file removed on eviction; success is also true when the file was already gone.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, trim drops every entry the moment it is added, so this shared map stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written as the file's format field; load does not read it.
     */
    private static final int FORMAT = 1;

    /**
     * Called from setStatus with the map's lock held; null means no one is told.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /** In access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Null until getDirectory computes it or load takes it from the file.
     */
    private String directory;

    /**
     * The item is created with the entry and never replaced: setters change its fields in place,
     * and getItem hands out copies.
     */
    private static final class Entry {
        final CacheItem item = new CacheItem();
        String path = "";
    }

    /**
     * A capacity of 0 or less keeps no entries, since trim runs until the size is not above it.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's entries; entries already here win. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so two maps merging into each other never hold both locks.
        final Map<String, Entry> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> e : copy.entrySet()) {
                // Copied keys are appended after this map's own entries, so trim evicts this map's
                // older entries first. Example: capacity 3, this holds A,B and other holds C,D;
                // the result is B,C,D.
                if (!entries.containsKey(e.getKey())) {
                    final Entry entry = new Entry();
                    copyInto(e.getValue(), entry);
                    entries.put(e.getKey(), entry);
                }
            }
            trim();
        }
    }

    /**
     * Copies field by field because Entry.item is final; the two maps then share no CacheItem.
     */
    private static void copyInto(Entry from, Entry to) {
        to.item.downloaded = from.item.downloaded;
        to.item.state = from.item.state;
        to.item.fileName = from.item.fileName;
        to.item.size = from.item.size;
        to.path = from.path;
    }

    /** The folder of the cached audio files. */
    public synchronized String getDirectory() {
        // Computed once from the external storage root and R's package name:
        // Android/data/<package>/files/Music/audio_cache under that root.
        if (directory == null) {
            directory = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + R.class.getPackage().getName() + "/files/Music/audio_cache").getPath();
        }
        return directory;
    }

    /**
     * get on an access-order map moves the key to the most recent end. With capacity 0, a new
     * entry is evicted at once and the caller writes to a detached Entry.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
            trim();
        }
        return entry;
    }

    /** Drops least recently used entries beyond the capacity, deleting their cached files. */
    private void trim() {
        // The iterator starts at the least recently used entry, and removing through it keeps the
        // iteration valid.
        final Iterator<Map.Entry<String, Entry>> eldest = entries.entrySet().iterator();
        while ((entries.size() > capacity) && eldest.hasNext()) {
            final Map.Entry<String, Entry> e = eldest.next();
            eldest.remove();
            // Only an entry marked downloaded with a stored path loses a file and triggers the
            // listener; other entries just leave the index.
            if (e.getValue().item.downloaded && (e.getValue().path.length() > 0)) {
                final File file = new File(e.getValue().path);
                // A file that no longer exists counts as deleted.
                final boolean deleted = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onDeleted(e.getKey(), e.getValue().path, deleted);
                }
            }
        }
    }

    private void statusChanged(String key, CacheItem.CacheState state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Like the other setters, this creates the key if absent and marks it most recently used.
     */
    public synchronized void setSize(String key, int size) {
        entry(key).item.size = size;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).item.downloaded = cached;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        entry(key).item.state = state;
        statusChanged(key, state);
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        entry(key).item.size = size;
        // setStatus re-enters this monitor, which Java allows, and sends the event after the size
        // is stored.
        setStatus(key, state);
    }

    public synchronized void setPath(String key, String path) {
        final Entry entry = entry(key);
        // A null path becomes "", whose file name is also "", so getPath falls back to computing a
        // path for this key.
        entry.path = (path == null) ? "" : path;
        entry.item.fileName = new File(entry.path).getName();
    }

    /** A copy of the entry, or CacheItem.empty() when the key is absent. */
    public synchronized CacheItem getItem(String key) {
        // get counts as an access, so reading an item also refreshes its place in the eviction
        // order; isCached and getStatus do the same.
        final Entry entry = entries.get(key);
        return (entry == null) ? CacheItem.empty() : entry.item.copy();
    }

    public synchronized boolean contains(String key) {
        // containsKey is not an access, so the eviction order is left unchanged.
        return entries.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        final Entry entry = entries.get(key);
        return (entry != null) && entry.item.downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        final Entry entry = entries.get(key);
        return (entry == null) ? CacheItem.CacheState.NONE : entry.item.state;
    }

    /** The key itself, or the key whose file has this name, or "". */
    public synchronized String getItemKey(String keyOrFileName) {
        if (entries.containsKey(keyOrFileName)) {
            return keyOrFileName;
        }
        // A linear scan from the least recently used entry, which returns the first match when two
        // entries share a file name.
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().item.fileName.equals(keyOrFileName)) {
                return e.getKey();
            }
        }
        return "";
    }

    /**
     * The stored path of a key; a bare file name resolves to the cache directory, and an absolute
     * path stays as it is; any other key gets the path makePath gives it.
     */
    public synchronized String getPath(String keyOrFileName) {
        final Entry entry = entries.get(keyOrFileName);
        if ((entry != null) && (entry.path.length() > 0)) {
            return entry.path;
        }
        // A uri with a scheme contains '/' but does not start with it, so it falls through to
        // makePath.
        if (keyOrFileName.startsWith("/")) {
            return keyOrFileName;
        }
        if (keyOrFileName.indexOf('/') < 0) {
            return new File(getDirectory(), keyOrFileName).getPath();
        }
        return makePath(keyOrFileName);
    }

    /** The cache directory, the key's SHA-1 in hex, and the extension of the key's file name. */
    public String makePath(String key) {
        // The extension comes from the file name guessed from the key, dot included, and is empty
        // when that name has no dot.
        final String guessed = URLUtil.guessFileName(key, null, null);
        final int dot = guessed.lastIndexOf('.');
        final String extension = (dot < 0) ? "" : guessed.substring(dot);
        // SHA-1 of the whole key gives a fixed 40-hex-character name per key.
        return new File(getDirectory(), sha1(key) + extension).getPath();
    }

    private static String sha1(String key) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps the signed byte to 0–255, so %02x prints exactly two
                // digits; byte -1 gives "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java requires SHA-1 and UTF-8 on every platform, so failure is treated as a
            // programming error.
            throw new IllegalStateException(e);
        }
    }

    /** Writes the index as its cache file, whole or not at all. */
    void save(File file) throws IOException {
        // The JSON goes to a .tmp sibling first and is only renamed onto the target after the
        // write, so a failed write leaves the old file in place.
        final File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(toJson().getBytes("UTF-8"));
        } catch (JSONException e) {
            temp.delete();
            throw new IOException(e);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Synchronized so the entries are read under the map's lock, while save does the file work
     * outside it.
     */
    private synchronized String toJson() throws JSONException {
        final JSONArray items = new JSONArray();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            final CacheItem item = e.getValue().item;
            items.put(new JSONObject().put("key", e.getKey()).put("fileName", item.fileName)
                    .put("path", e.getValue().path).put("size", item.size).put("cached", item.downloaded)
                    .put("state", item.state.name()));
        }
        // The current directory is stored, so a loaded map keeps the folder it was saved with.
        return new JSONObject().put("format", FORMAT).put("directory", getDirectory()).put("items", items).toString();
    }

    /** Reads a cache file; a missing file throws FileNotFoundException, a malformed one IOException. */
    static AudioCacheMap load(File file, int capacity) throws IOException {
        final byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = Playlist.readAll(in);
        }
        try {
            final JSONObject root = new JSONObject(new String(data, "UTF-8"));
            final AudioCacheMap map = new AudioCacheMap(capacity, null);
            // A missing directory field leaves null, and getDirectory then computes the default.
            map.directory = root.optString("directory", null);
            final JSONArray items = root.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject itemJson = items.getJSONObject(i);
                final Entry entry = new Entry();
                entry.path = itemJson.optString("path", "");
                entry.item.fileName = itemJson.optString("fileName", "");
                entry.item.size = itemJson.optInt("size", 0);
                entry.item.downloaded = itemJson.optBoolean("cached", false);
                // state and key are required. A missing field throws JSONException and an unknown
                // state name throws IllegalArgumentException from valueOf; both become the
                // IOException below.
                entry.item.state = CacheItem.CacheState.valueOf(itemJson.getString("state"));
                // Entries are put in file order without trimming; a repeated key keeps the later
                // values.
                map.entries.put(itemJson.getString("key"), entry);
            }
            // One trim after the loop drops the oldest entries of a file larger than the capacity
            // and deletes their downloaded files, with no listener to tell.
            map.trim();
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed cache file " + file, e);
        }
    }
}
