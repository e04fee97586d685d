/*
 * Writes the cache map that AudioCacheService.findCache returns for the requested filename into
 * the app's private files directory, on the IntentService worker thread. The service enters the
 * foreground from onCreate. The result goes out as a local broadcast of SAVED, CANCELLED or ERROR
 * that carries the request's extras. AudioCacheUpdater uses showForeground as well, so both post
 * under the same id and channel.
 */
package com.quadazo.abulqaremabdulqader;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the cache registered under EXTRA_FILENAME to the app's file of that name. Started in the
 * foreground, as startForegroundService asks.
 */
public class AudioCacheSaver extends IntentService {
  private static final String BROADCAST = "com.quadazo.abulqaremabdulqader.AudioCacheSaver.broadcast.";

  /**
   * The notification of a cache file's saver or updater, apart from the download notification.
   */
  static final int NOTIFICATION_ID = 2;

  private volatile boolean stopped;

  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  /**
   * Uses the audio_cache channel. An ongoing notification cannot be swiped away while the save
   * runs.
   */
  static void showForeground(Service service) {
    service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOngoing(true)
        .build());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    showForeground(this);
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
    AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
    // Stays ERROR when no map is registered under the name or when the save throws.
    String event = "ERROR";
    // Checked once, before the save starts; a save that has begun runs to completion.
    if (stopped) {
      event = "CANCELLED";
    } else if (cacheMap != null) {
      try {
        cacheMap.save(new File(getFilesDir(), filename));
        event = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent reply = new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
