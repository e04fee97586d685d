/*
 * Runs an Android service that keeps a cache of downloaded audio keyed by source uri, and
 * coordinates the helper services that download files and load or save cache files. Requests
 * arrive as start actions or as calls through the binder. Downloads go to FileDownloader, the
 * current map is written by AudioCacheSaver and read back by AudioCacheLoader, and downloads for
 * another cache file are recorded by AudioCacheUpdater. Each helper reports back through local
 * broadcasts caught by the inner receivers, which update item status, the pending set and the
 * active download count, then send this service's own broadcasts to the app. A static registry
 * maps cache filenames to AudioCacheMap instances so a cache can be switched, merged or found by
 * name.
 */
package com.quadazo.abulqaremabdulqader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The item accessors pass through to whichever AudioCacheMap is current in cache, and return an
 * empty item, an empty string or false when cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service
    implements CacheOperations {
  /**
   * Actions handled by onStartCommand; a start intent with any other action does nothing beyond
   * starting the service.
   */
  private static final String ACTION_DOWNLOAD = "com.quadazo.abulqaremabdulqader.AudioCache.action.DOWNLOAD";

  private static final String ACTION_DELETE = "com.quadazo.abulqaremabdulqader.AudioCache.action.DELETE";

  private static final String ACTION_START = "com.quadazo.abulqaremabdulqader.AudioCache.action.START";

  private static final String ACTION_LOAD_CACHE = "com.quadazo.abulqaremabdulqader.AudioCache.action.LOAD_CACHE";

  private static final String ACTION_SAVE_CACHE = "com.quadazo.abulqaremabdulqader.AudioCache.action.SAVE_CACHE";

  /**
   * Extra keys shared by the requests sent to the helper services, their replies and this
   * service's own broadcasts.
   */
  public static final String EXTRA_FROM_URI = "com.quadazo.abulqaremabdulqader.extra.FROM_URI";

  public static final String EXTRA_TO_PATH = "com.quadazo.abulqaremabdulqader.extra.TO_PATH";

  public static final String EXTRA_PROGRESS_BYTES = "com.quadazo.abulqaremabdulqader.extra.PROGRESS_BYTES";

  public static final String EXTRA_TOTAL_BYTES = "com.quadazo.abulqaremabdulqader.extra.TOTAL_BYTES";

  public static final String EXTRA_STATUS = "com.quadazo.abulqaremabdulqader.extra.STATUS";

  public static final String EXTRA_FILE = "com.quadazo.abulqaremabdulqader.extra.FILE";

  public static final String EXTRA_FILENAME = "com.quadazo.abulqaremabdulqader.extra.FILENAME";

  public static final String EXTRA_ACCEPT_HEADER = "com.quadazo.abulqaremabdulqader.extra.ACCEPT_HEADER";

  public static final String EXTRA_AUTOPLAY = "com.quadazo.abulqaremabdulqader.extra.AUTOPLAY";

  public static final String EXTRA_AUTOPLAY_INTENT = "com.quadazo.abulqaremabdulqader.extra.AUTOPLAY_INTENT";

  public static final String EXTRA_OVERWRITE = "com.quadazo.abulqaremabdulqader.extra.OVERWRITE";

  public static final String EXTRA_ONLY_IF_CHANGED = "com.quadazo.abulqaremabdulqader.extra.ONLY_IF_CHANGED";

  public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quadazo.abulqaremabdulqader.extra.AUDIO_CACHE_FILENAME";

  /**
   * Set to the request time on saver and downloader intents; the value on a SAVED reply becomes
   * lastSaveTime.
   */
  public static final String EXTRA_TIMESTAMP = "com.quadazo.abulqaremabdulqader.extra.TIMESTAMP";

  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quadazo.abulqaremabdulqader.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * Local broadcasts sent to the app, each with CATEGORY_DEFAULT; download events carry
   * EXTRA_FROM_URI and EXTRA_TO_PATH, load, save and cancel events carry EXTRA_FILENAME, and
   * status and error events carry EXTRA_FILE.
   */
  public static final String BROADCAST_DOWNLOADING = "com.quadazo.abulqaremabdulqader.AudioCache.broadcast.DOWNLOADING";

  public static final String BROADCAST_DOWNLOADED = "com.quadazo.abulqaremabdulqader.AudioCache.broadcast.DOWNLOADED";

  public static final String BROADCAST_DELETED = "com.quadazo.abulqaremabdulqader.AudioCache.broadcast.DELETED";
  
  public static final String BROADCAST_STATUS_CHANGE = "com.quadazo.abulqaremabdulqader.AudioCache.broadcast.STATUS_CHANGE";

  public static final String BROADCAST_ERROR = "com.quadazo.abulqaremabdulqader.AudioCache.broadcast.ERROR";

  /**
   * Present on BROADCAST_ERROR only when a message is known; broadcastError sends EXTRA_FILE as an
   * empty string and no message.
   */
  public static final String EXTRA_ERROR_MESSAGE = "com.quadazo.abulqaremabdulqader.extra.ERROR_MESSAGE";

  public static final String BROADCAST_ALREADY_IN_CACHE = "com.quadazo.abulqaremabdulqader.AudioCache.broadcast.ALREADY_IN_CACHE";

  public static final String BROADCAST_CANCELLED = "com.quadazo.abulqaremabdulqader.AudioCache.broadcast.CANCELLED";

  public static final String BROADCAST_SAVED = "com.quadazo.abulqaremabdulqader.AudioCache.broadcast.SAVED";

  public static final String BROADCAST_LOADED = "com.quadazo.abulqaremabdulqader.AudioCache.broadcast.LOADED";

  /**
   * Name of the cache file the current map belongs to, empty until switchCache sets it; download
   * requests carry it so replies can be matched back to the cache that was in use.
   */
  String currentFilename = "";
  /**
   * Filename of the load in progress, or empty; startLoader skips a request for this same name,
   * and the cancel and error handlers act only on replies that name it.
   */
  private String loadingFilename;
  /**
   * Filename of the save in flight, or empty; startSaver refuses a second save of the same name
   * until a SAVED, CANCELLED or ERROR reply for it clears this field.
   */
  private String savingFilename;
  /**
   * A filename waiting to be loaded once the running save ends; the saver receiver hands it to
   * startLoader and clears it.
   */
  private String pendingFilename = "";
  private Set<String> pendingDownloads;//Set holding key of all files currently being downloaded/queued
  /**
   * Wall-clock millis of the latest status change, load or merge; hasUnsavedChanges compares it
   * with lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Request time of the last confirmed save; it starts at 0, so any recorded change counts as
   * unsaved.
   */
  private long lastSaveTime;
  private static Map<String, AudioCacheMap> audioCacheMaps;//static map of all registered AudioCacheMap
  private NotificationCompat.Builder notificationBuilder;

  private AudioCacheSaverReceiver saverReceiver;

  private AudioCacheLoaderReceiver loaderReceiver;

  private FileDownloaderReceiver downloaderReceiver;

  private AudioCacheUpdaterReceiver updaterReceiver;//Updater Receiver

  LocalBroadcastManager broadcastManager;

  private NotificationManager notificationManager;

  /**
   * Downloads handed to FileDownloader and not yet answered; showForeground raises it, final
   * replies lower it and clamp it at 0, and reaching 0 saves unsaved changes and removes the
   * foreground notification.
   */
  private int activeDownloads;

  private AudioCacheMap.CacheEvictionListener evictionListener = new AudioCacheMap.CacheEvictionListener() {//Reports the result of deleting files evicted from the cache
    @Override
    public final void onEvicted(String key, String filepath, boolean evicted) {
      if (evicted) {
        broadcastDeleted(key, filepath);
        return;
      }
      broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
    }
  };

  AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), evictionListener);//Current AudioCacheMap
  
  /**
   * Optional second observer, called after the status broadcast has been sent, when it is not
   * null.
   */
  private CacheStatusListener statusListener;

  private CacheStatusListener cacheStatusListener = new CacheStatusListener() {//Broadcast any Change in the Status of a CacheItem
    @Override
    public final void onStatusChanged(String key, CacheItem.Status newStatus) {
      // Every status change marks the cache as changed, so the next saveIfChanged or
      // only-if-changed save request writes it.
      lastChangeTime = System.currentTimeMillis();
      
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status travels as its enum name; a receiver can turn it back with
      // CacheItem.Status.valueOf.
      broadcastIntent.putExtra(EXTRA_STATUS, newStatus.name());
      broadcastIntent.putExtra(EXTRA_FILE, key);
      broadcastManager.sendBroadcast(broadcastIntent);
      
      if (statusListener != null) {
        statusListener.onStatusChanged(key, newStatus);
      }
    }
  };

  /**
   * Builds the download notification once and reuses it, so progress updates only change the text
   * and bar on the same builder; it posts to the "audio_cache" channel that onCreate creates.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Capacity passed to every new AudioCacheMap made by this service.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Each bind returns a new ServiceBinder wrapping this instance, so bound clients reach the
   * public methods directly.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Creates the notification channel, makes sure a real cache exists and is observed, then
   * registers one local receiver per helper service; the null checks keep a receiver from being
   * registered twice.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    
    // Channels exist only from API 26; low importance, secret lock-screen visibility and no badge,
    // lights or vibration keep the ongoing download notice quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    
    // A null cache or the shared EMPTY map is replaced before the status listener is attached, so
    // the listener is never put on the shared placeholder.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
    }
    cache.statusListener = cacheStatusListener;//Observe change in Cache
    
    if (downloaderReceiver == null) {
      IntentFilter downloaderIntentFilter = new IntentFilter("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntentFilter.addAction("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntentFilter.addAction("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.ERROR");
      downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
    }
    if (saverReceiver == null) {
      IntentFilter saverIntentFilter = new IntentFilter("com.quadazo.abulqaremabdulqader.AudioCacheSaver.broadcast.SAVED");
      saverIntentFilter.addAction("com.quadazo.abulqaremabdulqader.AudioCacheSaver.broadcast.CANCELLED");
      saverIntentFilter.addAction("com.quadazo.abulqaremabdulqader.AudioCacheSaver.broadcast.ERROR");
      saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
      // Starts with no save in flight; startSaver compares new names against this value.
      savingFilename = "";
    }
    if (loaderReceiver == null) {
      IntentFilter loaderIntentFilter = new IntentFilter("com.quadazo.abulqaremabdulqader.AudioCacheLoader.broadcast.LOADED");
      loaderIntentFilter.addAction("com.quadazo.abulqaremabdulqader.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderIntentFilter.addAction("com.quadazo.abulqaremabdulqader.AudioCacheLoader.broadcast.CANCELLED");
      loaderIntentFilter.addAction("com.quadazo.abulqaremabdulqader.AudioCacheLoader.broadcast.ERROR");
      loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
      loadingFilename = "";
    }
    if (updaterReceiver == null) {
      IntentFilter updaterIntentFilter = new IntentFilter("com.quadazo.abulqaremabdulqader.AudioCacheUpdater.broadcast.SAVED");
      updaterIntentFilter.addAction("com.quadazo.abulqaremabdulqader.AudioCacheUpdater.broadcast.CANCELLED");
      updaterIntentFilter.addAction("com.quadazo.abulqaremabdulqader.AudioCacheUpdater.broadcast.ERROR");
      updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
    }
  }

  /**
   * Empty names, a null map and a second request for the name already saving are ignored;
   * otherwise the map is put in the static registry under filename, the save is marked in flight
   * and AudioCacheSaver is started as a foreground service.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if ((filename != null) && (filename.length() > 0) 
        && (cacheMap != null) && (!filename.equals(savingFilename))) {
      Intent saver = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, cacheMap);
      saver.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      // This request time comes back on the SAVED reply and becomes lastSaveTime, so changes made
      // while the save runs stay counted as unsaved.
      saver.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
      savingFilename = filename;
      ContextCompat.startForegroundService(this, saver);
    }
  }

  final void saveCache(String filename) {
    startSaver(filename, cache);
  }

  /**
   * Saves under currentFilename only when a change was recorded after the last confirmed save;
   * with currentFilename still empty, startSaver does nothing.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      saveCache(currentFilename);
    }
  }

  final void switchCache(String filename, boolean save) {//Makes the cache of filename current, loading it when it is not registered yet
    AudioCacheMap newCache = findCache(filename);

    // Unregistered name: a fresh empty map becomes current at once and is registered before the
    // loader starts; when the loader's LOADED reply names this file, switchCache runs again and
    // finds the registered map.
    if (newCache == null) {
      newCache = new AudioCacheMap(defaultCacheSize(), evictionListener);
      newCache.statusListener = cacheStatusListener;
      cache = newCache;
      registerCache(filename, newCache);
      startLoader(filename);
    } else {
      // Both listeners are reattached because the static registry outlives any one service
      // instance, and onDestroy detaches them from the map that was in use.
      newCache.evictionListener = evictionListener;
      newCache.statusListener = cacheStatusListener;
      // With save set, the outgoing map is merged into the incoming one; merging a map into itself
      // is skipped.
      if ((save) && (cache != null) && (newCache != cache)) {
        newCache.merge(cache);
      }
      cache = newCache;
    }
    // Set last, so downloads queued from here on carry the new name and their replies count as
    // current.
    currentFilename = filename;
  }

  /**
   * Returns true when the uri is already pending, already cached with its file on disk, or handed
   * to FileDownloader now, and false for a null cache, an empty uri or no network. Example: a
   * cached uri whose file was removed from disk falls through and is downloaded again; force skips
   * the cache check entirely.
   */
  public final boolean enqueueDownload(String fromUri, boolean force, boolean startPlaying, PendingIntent autoPlay) {
    if (isPending(fromUri)) {//is this file pending download?
      return true;
    }
    if (cache == null || (fromUri == null) || (fromUri.length() <= 0)) {
      return false;
    }
    if (!force && cache.isCached(fromUri)) {
      String cachePath = cache.getPath(fromUri);
      if (new File(cachePath).exists()) {//file is ready
        cache.setStatus(fromUri, CacheItem.Status.READY);
        broadcastAlreadyInCache(fromUri, cachePath);//broadcast the already in cache event
        return true;
      }
    }
    // Without a network nothing in the cache changes and false is returned.
    if (NetworkChecker.isAvailable()) {
      cache.setStatus(fromUri, CacheItem.Status.QUEUED);
      // The directory is created and a file name chosen first, because EXTRA_TO_PATH is read from
      // cache.getPath only after setName.
      new File(cache.getDirectory()).mkdirs();
      String cachedName = cache.createName(fromUri);
      cache.setName(fromUri, cachedName);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra(EXTRA_FROM_URI, fromUri);
      intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
      // The accept header asks for audio, and text/html is passed as an unacceptable type for the
      // downloader to check against the reply.
      intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
      intent.putExtra(EXTRA_AUTOPLAY, startPlaying);
      // Lets FileDownloaderReceiver tell whether a reply belongs to the cache in use when the
      // reply arrives.
      intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
      intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
      if (autoPlay != null) {
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay);
      }
      // With force set, the downloader replaces a file already at the path.
      intent.putExtra(EXTRA_OVERWRITE, force);
      ArrayList<String> unacceptableTypes = new ArrayList<>();
      unacceptableTypes.add("text/html");
      intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
      // Only a download handed to FileDownloader raises activeDownloads; its last reply lowers it.
      showForeground(getNotificationBuilder().setContentText("").build());
      startService(intent);
      // Marked pending right after the start, so a repeat call for the same uri returns true at
      // the top instead of queuing it twice.
      markPending(fromUri);
      return true;
    }
    return false;
  }

  /**
   * Plain download with no overwrite, no autoplay and no autoplay intent.
   */
  public final boolean downloadItem(String fromUri) {
    return enqueueDownload(fromUri, false, false, null);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Example: a change at 5000 ms after a save requested at 4000 ms gives 5000 > 4000, so there is
   * unsaved work; with both still 0 there is none.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Returns true for any cached item, before a background delete has finished, and false for a
   * null cache, an empty uri, no network or an item that is not cached.
   */
  public final boolean deleteItem(final String fromUri) {
    if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
      return false;
    }
    if (NetworkChecker.isAvailable()) {
      if (cache.isCached(fromUri)) {
        final String toPath = cache.getPath(fromUri);
        if ((toPath != null) && (toPath.length() > 0)) {
          if (new File(toPath).exists()) {
            // The callback runs once the background delete ends; only a success clears the cached
            // flag and sends BROADCAST_DELETED, while a failure reports an error naming the path.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
              @Override
              public final void onResult(boolean success) {
                if (success) {
                  cache.setCached(fromUri, false);
                  cache.setStatus(fromUri, CacheItem.Status.READY);
                  broadcastDeleted(fromUri, toPath);
                  return;
                }
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
              }
            });
            deleteTask.execute(toPath);
          } else {
            // No file on disk: the entry is just unmarked and set READY, with no broadcast.
            cache.setCached(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Each call counts one more active download; startForeground with the same id replaces the
   * notification already shown.
   */
  private void showForeground(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * The set is created on first use, and the receivers set it back to null once it is emptied, so
   * isPending treats null as empty.
   */
  private void markPending(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  final boolean isPending(String fromUri) {
    return (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
  }

  /**
   * The registry is a static ConcurrentHashMap created on first use and shared by every instance
   * in the process; a null map removes the name, and empty names are ignored.
   */
  public static void registerCache(String filename, AudioCacheMap cacheMap) {
    if ((filename != null) && (filename.length() > 0)) {
      if (audioCacheMaps == null) {
        audioCacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMap != null) {
        audioCacheMaps.put(filename, cacheMap);
        return;
      }
      audioCacheMaps.remove(filename);
    }
  }

  /**
   * Returns null for an empty name, before anything was registered, or for a name not in the
   * registry.
   */
  public static AudioCacheMap findCache(String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      if (audioCacheMaps != null) {
        return audioCacheMaps.get(filename);
      }
    }
    return null;
  }

  public final CacheItem getItem(String fromUri) {
    if (cache != null) {
      return cache.getItem(fromUri);
    }
    return CacheItem.empty();
  }

  public final String getItemPath(String fromUri) {
    if (cache != null) {
      return cache.getPath(fromUri);
    }
    return "";
  }

  public final String getItemName(String fromUri) {
    if (cache != null) {
      return cache.getName(fromUri);
    }
    return "";
  }

  /**
   * Without a current cache these setters drop the change silently.
   */
  public final void setItemStatus(String key, CacheItem.Status newStatus) {
    if (cache != null) {
      cache.setStatus(key, newStatus);
    }
  }

  public final void setItemProgress(final String key, final int progress) {
    if (cache != null) {
      cache.setProgress(key, progress);
    }
  }

  public final void setItemProgressStatus(String key, int progress, CacheItem.Status newStatus) {
    if (cache != null) {
      cache.setProgressStatus(key, progress, newStatus);
    }
  }

  public final boolean isCached(String fromUri) {
    if (cache != null) {
      return cache.isCached(fromUri);
    }
    return false;
  }

  void broadcastDeleted(final String fromUri, final String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  public final boolean containsItem(String fromUri) {
    if (cache != null) {
      return cache.contains(fromUri);
    }
    return false;
  }

  /**
   * Keep maps onto the cache's cached flag, the same flag deleteItem clears and a DOWNLOADED reply
   * sets.
   */
  public final void setItemKeep(String fromUri, boolean value) {
    if (cache != null) {
      cache.setCached(fromUri, value);
    }
  }

  /**
   * Generic failure with an empty EXTRA_FILE and no message, sent when a loader, saver or
   * downloader reply gives no text.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastErrorMessage(final String file, final String message) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    intent.putExtra(EXTRA_FILE, file);
    broadcastManager.sendBroadcast(intent);
  }

  public final String getCacheDirectory() {
    if (cache != null) {
      return cache.getDirectory();
    }
    return "";
  }

  void broadcastDownloaded(final String fromUri, final String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Records in private preferences, under "notfound_" plus the filename, that the named cache file
   * is gone; apply writes asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Starts AudioCacheLoader unless this name is already loading; the name stays in loadingFilename
   * until a reply for it clears it.
   */
  final void startLoader(String filename) {
    if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
      Intent loader = new Intent(this, AudioCacheLoader.class);

      loader.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      loadingFilename = filename;
      startService(loader);
      // A load that was waiting on a save no longer needs to wait once it has started here.
      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  /**
   * Receivers are unregistered first so no helper reply reaches this instance; unsaved changes are
   * then saved while cache is still set, and only after that are the listeners detached and cache
   * dropped.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cache != null) {
      cache.statusListener = null;
      cache.evictionListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * SAVE and LOAD fall back to currentFilename when no filename is given; START_NOT_STICKY means
   * the system does not restart the service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      // starting the service is all that is needed
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
        filename = currentFilename;
      }
      // Example: EXTRA_ONLY_IF_CHANGED true with no change since the last save skips the request;
      // false passes it to startSaver regardless.
      if (!ifChanged || hasUnsavedChanges()) {
        saveCache(filename);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
        filename = currentFilename;
      }
      startLoader(filename);
    } else if (action.equals(ACTION_DOWNLOAD)) {
      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      enqueueDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
    } else if (action.equals(ACTION_DELETE)) {
      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteItem(fromUri);
    }
    return START_NOT_STICKY;
  }

  /**
   * Reacts to AudioCacheLoader replies: a plain LOADED for the current file makes its map current,
   * and a LOADED flagged MERGE_AND_DELETE folds the current map into the other file's map and
   * makes that map current.
   */
  public class AudioCacheLoaderReceiver
      extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.quadazo.abulqaremabdulqader.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if ((filename != null) && (filename.length() > 0)) {
          if (intent.getBooleanExtra("com.quadazo.abulqaremabdulqader.extra.MERGE_AND_DELETE", false)) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap mergeCache = findCache(filename);
                if (mergeCache != null) {
                  mergeCache.evictionListener = evictionListener;//Take over the listeners of the loaded cache
                  mergeCache.statusListener = cacheStatusListener;
                  if ((mergeCache != cache) && (cache != null)) {//If not current cache
                    mergeCache.merge(cache);
                  }
                  // From here the loaded map stands in for currentFilename; its old name is
                  // removed from the registry and marked not found.
                  cache = mergeCache;
                  registerCache(currentFilename, cache);
                  // getFileStreamPath resolves the name inside the app's private files directory;
                  // the background delete runs only when the file exists.
                  File sourceFile = getFileStreamPath(filename);
                  String absolutePath = sourceFile.getAbsolutePath();
                  if (sourceFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                      @Override
                      public final void onResult(boolean success) {
                        // the result of deleting the merged cache file is not used
                      }
                    });
                    deleteTask.execute(absolutePath);
                  }
                  markNotFound(AudioCacheService.this, filename);
                  if (audioCacheMaps != null) {
                    audioCacheMaps.remove(filename);
                  }
                  // The merge counts as a change, so the next saveIfChanged writes the merged map
                  // under currentFilename.
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
                } 
            }
          } else {
            if (filename.equals(currentFilename)) {//Check if loaded filename is the same as current filename
              // With save true, the map in use is merged into the registered one when the two
              // differ.
              switchCache(filename, true);
              if (filename.equals(pendingFilename)) {
                pendingFilename = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            }
          }
        }
      } else if ("com.quadazo.abulqaremabdulqader.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if ((filename != null) && (filename.equals(loadingFilename))) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.quadazo.abulqaremabdulqader.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // For a merge request a missing file is only recorded in preferences; otherwise only the
        // load in progress reports the failure.
        if (intent.getBooleanExtra("com.quadazo.abulqaremabdulqader.extra.MERGE_AND_DELETE", false)) {
      	  markNotFound(AudioCacheService.this, filename);
        } else {
          if ((filename != null) && (filename.equals(loadingFilename))) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if ("com.quadazo.abulqaremabdulqader.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Errors of merge loads are not reported; other errors are reported only for the load in
        // progress.
        if (!intent.getBooleanExtra("com.quadazo.abulqaremabdulqader.extra.MERGE_AND_DELETE", false)) {
          if ((filename != null) && (filename.equals(loadingFilename))) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Each of the three replies, when it names the save in flight, clears savingFilename and then
   * starts the load waiting in pendingFilename, if there is one.
   */
  public class AudioCacheSaverReceiver
      extends BroadcastReceiver {
    public AudioCacheSaverReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.quadazo.abulqaremabdulqader.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if ((filename != null) && (filename.equals(savingFilename))) {
          // Only a confirmed save stamps lastSaveTime, with the time the save was asked for, so a
          // change made while it ran still counts as unsaved; cancelled and failed saves leave
          // changes counted as unsaved.
          lastSaveTime = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, lastSaveTime);
          broadcastSaved(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.quadazo.abulqaremabdulqader.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if ((filename != null) && (filename.equals(savingFilename))) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.quadazo.abulqaremabdulqader.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if ((filename != null) && (filename.equals(savingFilename))) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader replies. A reply is applied to the cache in use when it was queued
   * under currentFilename or when that cache already holds the key. A CANCELLED or ERROR reply for
   * a pending uri is applied too, so that it releases the download.
   */
  public class FileDownloaderReceiver
      extends BroadcastReceiver {
    public FileDownloaderReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isCurrent = false;

      String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
      // Compares the filename carried on the reply with currentFilename at arrival, so a reply for
      // a download queued before a switchCache counts as foreign.
      isCurrent = (audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename));

      if ("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)
            && ((isCurrent) || (cache.contains(fromUri)))) {
          String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

          cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

          // Adding to a set is idempotent, so a uri already pending stays there once.
          markPending(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      if ("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if ((isCurrent) || (cache.contains(fromUri))) {
            String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

            cache.setCached(fromUri, true);
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

            // Autoplay fires only when the request asked for it and carried a PendingIntent; a
            // cancelled PendingIntent is ignored.
            if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
              PendingIntent autoPlay = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
              if (autoPlay != null) {
                try {
                  autoPlay.send();
                } catch (PendingIntent.CanceledException ignored) {}
              }
            }

            // Read before the uri leaves the pending set, since isPending is false afterwards; it
            // decides whether this reply lowers activeDownloads.
            boolean contains = isCurrent || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromUri, toPath);

            if (contains) {
              activeDownloads -= 1;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          if (!isCurrent) {//The download belongs to another cache file: let the updater record it
            String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty())
                    && (toPath != null) && (!toPath.isEmpty())) {
              Intent i = new Intent("com.quadazo.abulqaremabdulqader.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);
              i.putExtras(intent.getExtras());
              i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
              i.putExtra("com.quadazo.abulqaremabdulqader.extra.KEY", fromUri);
              i.putExtra("com.quadazo.abulqaremabdulqader.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
          }
        }
      } else if ("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.PROGRESS".equals(action)) {//Update Notification
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)
            && ((isCurrent) || (cache.contains(fromUri)))) {
          long progressBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
          long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
          String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
          String fileName = "";
          if (toPath != null) {
            int slashAt = toPath.lastIndexOf('/');
            if (slashAt < 0) {
              slashAt = toPath.lastIndexOf('\\');
            }
            // Example: a toPath of "dir/a.mp3" gives "a.mp3"; a path with only backslashes is
            // split on the last one, and a path with no separator is used whole.
            fileName = slashAt >= 0 ? toPath.substring(slashAt + 1) : toPath;
          }
          // Byte counts are narrowed to int for setProgress, and notify with the foreground id
          // updates the notice in place.
          Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)
            && ((isCurrent) || (cache.contains(fromUri)) || (isPending(fromUri)))) {

          cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
          // Only current or pending downloads lower the count, matching the single increment made
          // when they were queued.
          if (isCurrent || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if ((fromUri != null) && (fromUri.length() > 0)
            && ((isCurrent) || (cache.contains(fromUri)) || (isPending(fromUri)))) {

          cache.setStatus(fromUri, CacheItem.Status.ERROR);
          // A supplied message is passed on with the uri; otherwise the generic broadcastError is
          // sent, without the uri.
          String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            //going to broadcast an Error message
            Intent i = new Intent();
            i.setAction(BROADCAST_ERROR);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            i.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(i);
          } else {
            broadcastError();
          }
          if (isCurrent || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads recorded into another cache file. SAVED
   * rebroadcasts the download in both branches and fires autoplay when asked; SAVED, CANCELLED and
   * ERROR release the uri and lower activeDownloads only while it is still pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver() {}

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.quadazo.abulqaremabdulqader.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.quadazo.abulqaremabdulqader.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          String toPath = intent.getStringExtra("com.quadazo.abulqaremabdulqader.extra.PATH");
          if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
            PendingIntent autoPlay = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            if (autoPlay != null) {
              try {
                autoPlay.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }
          // A uri still pending here was not released by the DOWNLOADED reply, so this reply
          // releases it and lowers the count.
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("com.quadazo.abulqaremabdulqader.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.quadazo.abulqaremabdulqader.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0) && (isPending(fromUri))) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads -= 1;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.quadazo.abulqaremabdulqader.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.quadazo.abulqaremabdulqader.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0) && (isPending(fromUri))) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads -= 1;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent for a plain load of the current file and after a merge, each time with the loaded file's
   * name.
   */
  void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Shared by loader and saver cancellations, so listeners can tell them apart only by filename.
   */
  void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
}
