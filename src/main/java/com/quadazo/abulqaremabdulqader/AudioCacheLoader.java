/*
 * Loads a saved cache map from the app's private file named in the request and hands it to
 * AudioCacheService.registerCache under that filename. The work runs on the IntentService worker
 * thread. The outcome goes back as a local broadcast whose action is BROADCAST plus one of
 * FILE_NOT_FOUND, LOADED, CANCELLED or ERROR, so a receiver can tell a missing file from an
 * unreadable one.
 */
package com.quadazo.abulqaremabdulqader;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file named by EXTRA_FILENAME and registers it under that name. Each reply
 * carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
  private static final String BROADCAST = "com.quadazo.abulqaremabdulqader.AudioCacheLoader.broadcast.";

  /**
   * Set by onDestroy on the main thread and read on the worker thread, hence volatile. A load that
   * completes after destruction is reported CANCELLED and its map is never registered.
   */
  private volatile boolean stopped;

  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (request == null) {
      return;
    }
    String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    File file = getFileStreamPath(filename);
    String event = "FILE_NOT_FOUND";
    if (file.exists()) {
      try {
        AudioCacheMap cacheMap = AudioCacheMap.load(file, AudioCacheService.defaultCacheSize());
        // Checked only after the whole file is parsed, so a stop during the load still reads the
        // file but discards the result.
        if (stopped) {
          event = "CANCELLED";
        } else {
          AudioCacheService.registerCache(filename, cacheMap);
          event = "LOADED";
        }
      } catch (IOException e) {
        e.printStackTrace();
        event = "ERROR";
      }
    }
    Intent reply = new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
