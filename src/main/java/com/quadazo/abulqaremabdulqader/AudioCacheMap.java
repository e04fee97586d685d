/*
 * Holds the per-uri cache state as CacheItems in an access-ordered LinkedHashMap capped at a
 * maximum size. Inserting past the cap drops the least recently accessed entry and deletes its
 * file from the external AudioCache directory. Getters return a new empty item for an unknown key
 * without inserting it, while setters create the entry through obtain, so only writes grow the map
 * and can trigger an eviction. Public methods lock on the map, and status changes notify
 * statusListener outside the lock. save and load turn the entries into a JSON array in a UTF-8
 * file and back, and merge copies another map's entries in.
 */
package com.quadazo.abulqaremabdulqader;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by uri, least recently used first. When it holds more than its size, the
 * least recently used entry goes and its file is deleted.
 */
public class AudioCacheMap {
  /**
   * Told of each evicted entry whose file existed, with the file's path and whether the delete
   * succeeded.
   */
  public interface CacheEvictionListener {
    void onEvicted(String key, String filepath, boolean evicted);
  }

  /**
   * With a cap of zero, every put is followed by removal of the eldest entry, which is the one
   * just put, since a size of 1 exceeds 0; this map therefore never holds an entry.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Read without the lock in setStatus; while it is null, status changes notify no one.
   */
  CacheStatusListener statusListener;
  CacheEvictionListener evictionListener;

  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(final int maxSize, CacheEvictionListener evictionListener) {
    this.evictionListener = evictionListener;
    // The third argument, true, sets access order: get and put both move a key to the end, so the
    // eldest entry is the one least recently read or written.
    this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // put calls this after each insert. With maxSize 1024, the 1025th distinct key removes the
        // eldest entry. Returning true drops the entry whether or not a file was deleted.
        if (size() <= maxSize) {
          return false;
        }
        String name = eldest.getValue().name;
        // An entry with no name has no file, so there is nothing to delete.
        if (name.length() > 0) {
          File file = new File(getDirectory(), name);
          if (file.exists()) {
            boolean deleted = file.delete();
            if (AudioCacheMap.this.evictionListener != null) {
              AudioCacheMap.this.evictionListener.onEvicted(eldest.getKey(), file.getPath(), deleted);
            }
          }
        }
        return true;
      }
    };
  }

  /**
   * Unlike getItem, this inserts an empty item for an unknown key, and that insert can evict the
   * eldest entry. Every caller shown here either holds the lock or owns a map that is not yet
   * shared.
   */
  private CacheItem obtain(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.empty();
      items.put(key, item);
    }
    return item;
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  /**
   * For an unknown key this returns a new empty item that is not stored, so changes to it are
   * lost. A stored item is returned itself, not a copy, and the lookup moves its key to the most
   * recent end.
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean isCached(String key) {
    return getItem(key).cached;
  }

  public synchronized void setCached(String key, boolean cached) {
    obtain(key).cached = cached;
  }

  public synchronized String getName(String key) {
    return getItem(key).name;
  }

  public synchronized void setName(String key, String name) {
    obtain(key).name = name;
  }

  /**
   * The uri's last path segment, made unique among the names of the other keys by a number in
   * front.
   */
  public synchronized String createName(String key) {
    // Example: if another key already uses song.mp3 and a third uses 1_song.mp3, the loop goes on
    // to 2_song.mp3. The key's own current name never counts as taken, and a uri with no last
    // segment starts from the base audio.
    String segment = Uri.parse(key).getLastPathSegment();
    String base = (segment == null || segment.length() == 0) ? "audio" : segment;
    String name = base;
    for (int i = 1; nameTaken(key, name); i++) {
      name = i + "_" + base;
    }
    return name;
  }

  /**
   * A linear scan over all entries for each candidate name; iterating does not change the access
   * order.
   */
  private boolean nameTaken(String key, String name) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (!entry.getKey().equals(key) && entry.getValue().name.equals(name)) {
        return true;
      }
    }
    return false;
  }

  public synchronized String getPath(String key) {
    String name = getName(key);
    // The path is empty when the key has no name, as for an unknown key.
    return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
  }

  /**
   * Left unsynchronized because it reads no map state; eviction deletes files in this same
   * directory.
   */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
  }

  /**
   * The lock covers only the read and the write. The listener runs after the lock is released, and
   * only when the status really changes, so setting the same status twice notifies once. obtain
   * can also evict here.
   */
  public void setStatus(String key, CacheItem.Status status) {
    boolean changed;
    synchronized (this) {
      CacheItem item = obtain(key);
      changed = item.status != status;
      item.status = status;
    }
    if (changed && statusListener != null) {
      statusListener.onStatusChanged(key, status);
    }
  }

  public synchronized void setProgress(String key, int progress) {
    obtain(key).progress = progress;
  }

  /**
   * Two separately locked steps, so another thread can see the new progress before the new status.
   */
  public void setProgressStatus(String key, int progress, CacheItem.Status status) {
    setProgress(key, progress);
    setStatus(key, status);
  }

  /**
   * Takes the other map's entries into this one; where both hold a uri, the other's entry wins.
   */
  public void merge(AudioCacheMap other) {
    // Copies the other map's entries under its lock, then puts them in under this map's lock, so
    // the two locks are never held together. putAll moves the copied keys to the most recent end
    // and can evict this map's eldest entries. The CacheItem objects end up shared by both maps.
    Map<String, CacheItem> entries;
    synchronized (other) {
      entries = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      items.putAll(entries);
    }
  }

  /**
   * Writes the entries in their current order, least recently used first, so load rebuilds the
   * same order. The lock is held through serializing and writing.
   */
  synchronized void save(File file) throws IOException {
    JSONArray array = new JSONArray();
    try {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        array.put(new JSONObject().put("key", entry.getKey()).put("name", item.name)
            .put("status", item.status.name()).put("progress", item.progress).put("cached", item.cached));
      }
    } catch (JSONException e) {
      // JSON failures surface as IOException, so callers handle a single exception type.
      throw new IOException(e);
    }
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(array.toString().getBytes("UTF-8"));
    }
  }

  static AudioCacheMap load(File file, int maxSize) throws IOException {
    // A fresh map with no listeners. Entries are put in file order, so if maxSize is smaller than
    // the file's entry count, the earliest entries are evicted during the load and their files
    // deleted.
    AudioCacheMap map = new AudioCacheMap(maxSize, null);
    try (InputStream in = new FileInputStream(file)) {
      JSONArray array = new JSONArray(readText(in));
      for (int i = 0; i < array.length(); i++) {
        JSONObject json = array.getJSONObject(i);
        CacheItem item = map.obtain(json.getString("key"));
        item.name = json.getString("name");
        item.status = CacheItem.Status.valueOf(json.getString("status"));
        item.progress = json.getInt("progress");
        item.cached = json.getBoolean("cached");
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
    return map;
  }

  static String readText(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Reads until read returns zero or -1, then decodes all the bytes at once as UTF-8; the
    // playlist loader uses this as well.
    for (int n; (n = in.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    return bytes.toString("UTF-8");
  }
}
