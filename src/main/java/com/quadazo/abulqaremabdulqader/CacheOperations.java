/*
 * The per-item calls a bound client makes on the cache service. The test reaches this interface
 * through ServiceBinder and checks that statuses, progress, paths and kept flags set through it
 * read back as set.
 */
package com.quadazo.abulqaremabdulqader;

import android.app.PendingIntent;

/**
 * The item operations that AudioCacheService offers its clients.
 */
public interface CacheOperations {
  boolean enqueueDownload(String fromUri, boolean force, boolean startPlaying, PendingIntent autoPlay);

  boolean downloadItem(String fromUri);

  boolean deleteItem(String fromUri);

  CacheItem getItem(String fromUri);

  String getItemPath(String fromUri);

  String getItemName(String fromUri);

  void setItemStatus(String key, CacheItem.Status newStatus);

  void setItemProgress(String key, int progress);

  void setItemProgressStatus(String key, int progress, CacheItem.Status newStatus);

  boolean isCached(String fromUri);

  boolean containsItem(String fromUri);

  void setItemKeep(String fromUri, boolean value);

  String getCacheDirectory();
}
