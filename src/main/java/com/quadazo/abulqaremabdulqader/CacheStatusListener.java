/*
 * AudioCacheMap.setStatus calls this outside the map's lock, and only when an item's status
 * actually changes.
 */
package com.quadazo.abulqaremabdulqader;

public interface CacheStatusListener {
  void onStatusChanged(String key, CacheItem.Status newStatus);
}
