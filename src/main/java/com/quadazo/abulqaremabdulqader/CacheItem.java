/*
 * A plain mutable record of one uri's state. The defaults are an empty name, READY, zero progress
 * and not cached. AudioCacheMap stores these instances and hands them out without copying.
 */
package com.quadazo.abulqaremabdulqader;

/**
 * One cached uri: the name of its file in the cache directory, its download status and progress,
 * and whether it is kept (cached).
 */
public class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public String name = "";
  public Status status = Status.READY;
  public int progress;
  public boolean cached;

  /**
   * What an unknown uri gives: no file, READY, not cached.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
