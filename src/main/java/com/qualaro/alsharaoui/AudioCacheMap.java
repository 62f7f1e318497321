package com.qualaro.alsharaoui;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: an entry per key (a track's URI) with the file it downloads to, in the order
 * the entries were added, oldest first. Thread-safe: the service changes it on the main thread
 * while the loader, saver and updater read and write maps on their worker threads. Listeners are
 * called outside the lock.
 *
 * The cache file is UTF-8 JSON:
 * {"version":1,"items":[{"key":"http://...","path":"/.../name.mp3","downloaded":true,
 * "status":"DOWNLOADED","position":0}, ...]}, items oldest first.
 */
public class AudioCacheMap {

    /** Shared map with no room for entries; AudioCacheService replaces it before use. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Hears of each file deleted when entries are purged.
     */
    interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** The folder for downloaded files, set by {@link #init(Context)}. */
    private static volatile String cacheDirectory = "";

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the folder of every map: "audio" in the app's external files dir when there is one,
     * else in its internal files dir. Called once the process has a context.
     */
    static void init(Context context) {
        if (context == null) {
            return;
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        cacheDirectory = new File(base, "audio").getAbsolutePath();
    }

    /**
     * The cache's folder, "" before {@link #init(Context)}.
     */
    String directory() {
        return cacheDirectory;
    }

    int capacity() {
        return capacity;
    }

    synchronized int size() {
        return items.size();
    }

    /**
     * A copy of the entry for key, or the shared {@link CacheItem#empty()} when there is none.
     */
    synchronized CacheItem item(String key) {
        CacheItem item = (key == null) ? null : items.get(key);
        return (item == null) ? CacheItem.empty() : new CacheItem(item);
    }

    synchronized boolean hasItem(String key) {
        return (key != null) && items.containsKey(key);
    }

    /**
     * Whether the entry for key is flagged downloaded.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = (key == null) ? null : items.get(key);
        return (item != null) && item.downloaded;
    }

    /**
     * Whether the entry for key is queued or downloading.
     */
    synchronized boolean isDownloading(String key) {
        CacheItem.CacheItemStatus status = getStatus(key);
        return (status == CacheItem.CacheItemStatus.QUEUED)
                || (status == CacheItem.CacheItemStatus.DOWNLOADING);
    }

    /**
     * The status of the entry for key, NONE when there is none.
     */
    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = (key == null) ? null : items.get(key);
        return (item == null) ? CacheItem.CacheItemStatus.NONE : item.status;
    }

    /**
     * The file path of the entry for key, "" when there is none.
     */
    synchronized String filePath(String key) {
        CacheItem item = (key == null) ? null : items.get(key);
        return (item == null) ? "" : item.filePath;
    }

    /**
     * The name part of the entry's file path, "" when there is none.
     */
    String fileName(String key) {
        String path = filePath(key);
        return path.isEmpty() ? "" : new File(path).getName();
    }

    /**
     * A path in {@link #directory()} for the key's file: the key's last path segment made safe,
     * a hash of the whole key, and the segment's extension, e.g. "remote-5c1f3a2b.mp3". A name
     * already used by another key gets a number added.
     */
    synchronized String createFilePath(String key) {
        String name = AudioItem.fileNameOf((key == null) ? "" : key);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if ((dot > 0) && (name.length() - dot <= 6)) {
            extension = "." + name.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
            if (extension.length() == 1) {
                extension = "";
            }
            name = name.substring(0, dot);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        if (name.isEmpty()) {
            name = "audio";
        }
        String base = name + "-" + Integer.toHexString((key == null) ? 0 : key.hashCode());
        String path = inDirectory(base + extension);
        for (int n = 1; isPathOfOtherKey(path, key); n++) {
            path = inDirectory(base + "-" + n + extension);
        }
        return path;
    }

    /** The name inside {@link #directory()}; the bare name while there is no directory. */
    private String inDirectory(String name) {
        String directory = directory();
        return directory.isEmpty() ? name : new File(directory, name).getPath();
    }

    private boolean isPathOfOtherKey(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().filePath) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes key the newest entry with the given file path, keeping its status and position. A
     * changed path clears the downloaded flag. Entries beyond the capacity are then purged.
     */
    void addItem(String key, String path) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = items.remove(key);
            if (item == null) {
                item = new CacheItem();
            }
            String newPath = (path == null) ? "" : path;
            if (!newPath.equals(item.filePath)) {
                item.downloaded = false;
            }
            item.filePath = newPath;
            items.put(key, item);
        }
        purge();
    }

    void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if ((key == null) || (status == null)) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * Sets the downloaded flag. The status listener hears of a change with the entry's status,
     * so its owner knows the entry changed.
     */
    void setItemFlag(String key, boolean downloaded) {
        if (key == null) {
            return;
        }
        boolean changed;
        CacheItem.CacheItemStatus status;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.downloaded != downloaded;
            item.downloaded = downloaded;
            status = item.status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    void setItemProgress(String key, int progressPercent) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            entry(key).progress = Math.max(0, Math.min(100, progressPercent));
        }
    }

    void setItemProgressStatus(String key, int progressPercent,
            CacheItem.CacheItemStatus status) {
        setItemProgress(key, progressPercent);
        setItemStatus(key, status);
    }

    /**
     * Sets the playback position in milliseconds. A zero position for a key with no entry adds
     * none.
     */
    synchronized void setItemPosition(String key, int positionMs) {
        if ((key == null) || ((positionMs == 0) && !items.containsKey(key))) {
            return;
        }
        entry(key).position = positionMs;
    }

    /**
     * Adds the entries of other that this map lacks (this map's entries win on conflict), after
     * this map's own, then purges entries beyond the capacity.
     */
    void mergeAndPurge(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        List<Map.Entry<String, CacheItem>> otherItems = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        purge();
    }

    /**
     * Drops the oldest entries beyond the capacity, deleting their files.
     */
    private void purge() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            while (items.size() > Math.max(0, capacity)) {
                String oldest = items.keySet().iterator().next();
                dropped.add(new AbstractMap.SimpleImmutableEntry<>(oldest, items.remove(oldest)));
            }
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            String path = entry.getValue().filePath;
            if ((path == null) || path.isEmpty()) {
                continue;
            }
            File file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }

    /** The entry for key, added as the newest when there is none. Called holding the lock. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheItemStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setItemStatus(key, status);
        }
    }

    /** Copies of the entries, oldest first. */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            list.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(),
                    new CacheItem(entry.getValue())));
        }
        return list;
    }

    /*
     *       Cache file
     */

    /**
     * Writes the entries as UTF-8 JSON. The stream is flushed, not closed.
     */
    void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : snapshot()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("path", item.filePath);
                object.put("downloaded", item.downloaded);
                object.put("status", item.status.name());
                object.put("position", item.position);
                array.put(object);
            }
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("items", array);
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads a map written by {@link #writeTo(OutputStream)}. An unknown status reads as NONE, and
     * DOWNLOADING as QUEUED, since no download survives the process that ran it. The stream is
     * not closed.
     *
     * @throws IOException when the stream cannot be read or holds no such map
     */
    static AudioCacheMap readFrom(InputStream in, int capacity, DeleteListener deleteListener)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        try {
            JSONObject root = new JSONObject(new String(bytes.toByteArray(),
                    StandardCharsets.UTF_8));
            JSONArray array = root.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String key = object.getString("key");
                CacheItem item = new CacheItem();
                item.filePath = object.optString("path", "");
                item.downloaded = object.optBoolean("downloaded", false);
                item.status = parseStatus(object.optString("status", ""));
                item.position = object.optInt("position", 0);
                map.items.remove(key);
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        map.purge();
        return map;
    }

    private static CacheItem.CacheItemStatus parseStatus(String name) {
        for (CacheItem.CacheItemStatus status : CacheItem.CacheItemStatus.values()) {
            if (status.name().equals(name)) {
                return (status == CacheItem.CacheItemStatus.DOWNLOADING)
                        ? CacheItem.CacheItemStatus.QUEUED : status;
            }
        }
        return CacheItem.CacheItemStatus.NONE;
    }
}
