/*
 * Records a finished download in a named cache file that need not be the one in use. The map comes
 * from AudioCacheService.findCache, or from the file when no map is registered under the name. The
 * uri's name, kept flag and DOWNLOADED status are set, the whole map is written back, and a local
 * broadcast of SAVED, CANCELLED or ERROR carries the request's extras. Like AudioCacheSaver, it
 * shows the shared foreground notification from onCreate.
 */
package com.quadazo.abulqaremabdulqader;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished under a cache file other than the current one: the uri in
 * extra.KEY is marked kept and DOWNLOADED with its file at extra.PATH, and the cache file is
 * written. Started in the foreground, as startForegroundService asks.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String ACTION_SET_DOWNLOADED = "com.quadazo.abulqaremabdulqader.AudioCacheUpdater.action.SET_DOWNLOADED";

  private static final String BROADCAST = "com.quadazo.abulqaremabdulqader.AudioCacheUpdater.broadcast.";

  private volatile boolean stopped;

  public AudioCacheUpdater() {
    super(AudioCacheUpdater.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.showForeground(this);
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent request) {
    // Any other action is ignored and gets no reply.
    if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
      return;
    }
    String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    String key = request.getStringExtra("com.quadazo.abulqaremabdulqader.extra.KEY");
    String path = request.getStringExtra("com.quadazo.abulqaremabdulqader.extra.PATH");
    String event = "ERROR";
    if (stopped) {
      event = "CANCELLED";
    } else if (filename != null && filename.length() > 0 && key != null && path != null) {
      try {
        File file = new File(getFilesDir(), filename);
        AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
        if (cacheMap == null) {
          // A map loaded here is never registered, so it exists only for this write. A missing
          // file makes the FileInputStream throw, and the request ends in ERROR.
          cacheMap = AudioCacheMap.load(file, AudioCacheService.defaultCacheSize());
        }
        // Only the file name of the path is stored; getPath later joins it with the map's cache
        // directory.
        cacheMap.setName(key, new File(path).getName());
        cacheMap.setCached(key, true);
        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
        cacheMap.save(file);
        event = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent reply = new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
