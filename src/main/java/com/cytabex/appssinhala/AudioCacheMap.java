package com.cytabex.appssinhala;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the audio file's URI. Thread-safe. The cache file
 * format, shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, is one JSON object
 * holding an object per key: status (by name), path, fileName, progress, keep and available.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String deletedPath, boolean success);
    }

    /** A shared placeholder for "no map"; services replace it with a map of their own. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile AudioCacheController.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.items = new ConcurrentHashMap<>(Math.max(capacity, 1));
        this.deleteCallback = deleteCallback;
    }

    private synchronized CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the file was downloaded, is to be kept and is still on disk. */
    public boolean isCached(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.keep && item.path.length() > 0 && new File(item.path).exists();
    }

    /** The folder downloads are written to. */
    public String getDirectory() {
        Context context = ConnectivityChecker.getApplicationContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getAbsolutePath();
    }

    /** The file a key downloads to: its name from the URI, made unique by the key's hash. */
    public String getTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public void setPath(String key, String path) {
        getOrCreate(key).path = path == null ? "" : path;
    }

    /** The entry's local file, "" when none. */
    public String getFilePath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? "" : item.path;
    }

    /** The entry, or CacheItem.empty() when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Creates the entry if needed; a change of status is told to the status listener. */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Saved progress in milliseconds, -1 when none. */
    public int getProgress(String key) {
        return getItem(key).progress;
    }

    public void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setKeep(String key, boolean keep) {
        getOrCreate(key).keep = keep;
    }

    public void setAvailable(String key, boolean available) {
        getOrCreate(key).available = available;
    }

    /** The name of the entry's file, "" when it has none. */
    public String getDisplayName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /** Copies the other map's entries into this one; where both hold a key, the other's wins. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
    }

    /* The cache file */

    static AudioCacheMap readFrom(File file) throws IOException {
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem(entry.optString("fileName", key));
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.path = entry.optString("path", "");
                item.progress = entry.optInt("progress", -1);
                item.keep = entry.optBoolean("keep");
                item.available = entry.optBoolean("available");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file.getName(), e);
        }
        return map;
    }

    /** Writes the map beside the file first, so a failed write leaves the old file whole. */
    void writeTo(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("path", item.path)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress)
                        .put("keep", item.keep)
                        .put("available", item.available));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file.getName());
        }
    }
}
