/*
 * Serves download requests one at a time on the IntentService worker thread, fetching
 * EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH. Every reply is a local broadcast copying the
 * request's extras: DOWNLOADING at the start, PROGRESS after each chunk, then DOWNLOADED,
 * CANCELLED or ERROR. The bytes go to a .part file that is renamed onto the target only when
 * complete. onDestroy sets stopped, which the read loop checks between chunks.
 */
package com.quadazo.abulqaremabdulqader;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one file at a time, off the main thread, from EXTRA_FROM_URI to EXTRA_TO_PATH. Each
 * reply is a local broadcast that carries every extra of the request.
 */
public class FileDownloader extends IntentService {
  private static final String BROADCAST = "com.quadazo.abulqaremabdulqader.FileDownloader.broadcast.";

  private volatile boolean stopped;

  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  private void reply(String event, Intent request) {
    Intent intent = new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (request == null) {
      return;
    }
    File to = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    // An existing file is reported DOWNLOADED with no network request, unless EXTRA_OVERWRITE is
    // true.
    if (to.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
      reply("DOWNLOADED", request);
      return;
    }
    reply("DOWNLOADING", request);
    // The bytes go to a part file, which becomes the file only once it is whole.
    File part = new File(to.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
      String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Error statuses become an IOException so that they go through the same part-file cleanup
      // and ERROR reply.
      if (code >= 400) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      List<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Unacceptable content type " + type);
      }
      // -1 when the server sends no length; it is passed on unchanged in each progress reply.
      long total = connection.getContentLength();
      long done = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[64 * 1024];
        // stopped is checked before each read, so a stop waits at most for the read in progress.
        // The request itself is updated with the byte counts, so every later reply carries them.
        for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
          done += n;
          request.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
          request.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
          reply("PROGRESS", request);
        }
      }
      // A stopped loop leaves an incomplete part file, which is removed before CANCELLED is
      // reported.
      if (stopped) {
        part.delete();
        reply("CANCELLED", request);
        return;
      }
      if (!part.renameTo(to)) {
        throw new IOException("Unable to write " + to);
      }
      reply("DOWNLOADED", request);
    } catch (IOException e) {
      part.delete();
      request.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
      reply("ERROR", request);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
