/*
 * Drives AudioCacheService under Robolectric against a real HTTP server on a loopback port, and
 * binds to the service through ServiceBinder to use it as CacheOperations. Each test sends start
 * commands or client calls, then waits through Host for the local broadcasts that the downloader,
 * loader, saver and updater services produce. It then checks the map, the files on disk and the
 * foreground state. The runUntil waits keep the assertions from racing the services' worker
 * threads.
 */
package com.quadazo.abulqaremabdulqader;

import static com.quadazo.abulqaremabdulqader.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix of the service's command actions; the tests append START, DOWNLOAD, DELETE, SAVE_CACHE
   * and LOAD_CACHE to it.
   */
  private static final String ACTION = "com.quadazo.abulqaremabdulqader.AudioCache.action.";
  /**
   * Sent with a load request so that the loaded file is folded into the current cache and then
   * deleted, as the merge test checks.
   */
  private static final String MERGE_AND_DELETE = "com.quadazo.abulqaremabdulqader.extra.MERGE_AND_DELETE";

  private HttpServer server;
  private Host host;
  private AudioCacheService service;
  private CacheOperations client;

  @Before
  public void setUp() throws Exception {
    // The audio host: serves name.html as text/html, names with "missing" as 404, others as audio.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Port 0 lets the system choose a free port, which url reads back. Every response is the
    // 150000 bytes that body gives for the path, so a saved file can be compared with body of the
    // same path.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = body(path);
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
      // A 404 still carries a body; the downloader must end in ERROR anyway and keep no file.
      exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // The broadcast actions that the tests wait for and count through host.received.
    host = new Host(BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_ERROR,
        BROADCAST_STATUS_CHANGE, BROADCAST_SAVED, BROADCAST_LOADED);
    service = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
    // Binding in the same process returns the service object itself, used from here on as the
    // client.
    client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
  }

  @After
  public void tearDown() {
    host.close();
    server.stop(0);
  }

  private static byte[] body(String path) {
    // Bytes vary with both position and the path's hash, so files for different names differ and a
    // truncated or mixed-up copy fails the comparison. 150000 bytes is more than two of the
    // downloader's 64 KiB buffers, so several PROGRESS chunks are possible.
    byte[] body = new byte[150_000];
    for (int i = 0; i < body.length; i++) {
      body[i] = (byte) (i * 7 + path.hashCode());
    }
    return body;
  }

  private String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /**
   * Only Boolean and String values are handled; any other type fails the cast. onStartCommand is
   * called directly, with start id 2.
   */
  private void command(String action, String extra, Object value) {
    Intent intent = new Intent(ACTION + action);
    if (value instanceof Boolean) {
      intent.putExtra(extra, (Boolean) value);
    } else {
      intent.putExtra(extra, (String) value);
    }
    service.onStartCommand(intent, 0, 2);
  }

  private String download(String name) throws Exception {
    // Counted before the request, so that an earlier DOWNLOADED broadcast cannot end the wait.
    int downloaded = host.received(BROADCAST_DOWNLOADED).size();
    assertTrue(client.downloadItem(url(name)));
    host.runUntil(() -> host.received(BROADCAST_DOWNLOADED).size() > downloaded);
    return client.getItemPath(url(name));
  }

  /** Switches to a cache file and waits for its load to end, here with an error as it is new. */
  private void switchToNew(String filename) throws Exception {
    int errors = host.received(BROADCAST_ERROR).size();
    service.switchCache(filename, false);
    host.runUntil(() -> host.received(BROADCAST_ERROR).size() > errors);
  }

  @Test
  public void startCreatesTheNotificationChannel() {
    NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    assertEquals(host.app.getString(R.string.audio_manager_notification_channel),
        manager.getNotificationChannel("audio_cache").getName());
  }

  @Test
  public void downloadsFillTheCacheAndSaveItWhenTheLastEnds() throws Exception {
    // A fresh cache file, so the final save has a known name to load back below.
    switchToNew("downloads");
    PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    for (String name : new String[] {"one.mp3", "two.mp3"}) {
      // Both downloads are queued before either runs, so the first is still QUEUED when it is
      // checked.
      service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA_FROM_URI, url(name))
          .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoPlay), 0, 2);
    }
    assertEquals(CacheItem.Status.QUEUED, client.getItem(url("one.mp3")).status);
    // A single SAVED broadcast is expected, after the last queued download ends, not one per
    // download.
    host.runUntilReceived(BROADCAST_SAVED);

    assertEquals(2, host.received(BROADCAST_DOWNLOADED).size());
    for (String name : new String[] {"one.mp3", "two.mp3"}) {
      CacheItem item = client.getItem(url(name));
      assertEquals(CacheItem.Status.DOWNLOADED, item.status);
      assertTrue(item.cached);
      File file = new File(client.getCacheDirectory(), name);
      assertArrayEquals(body("/" + name), Files.readAllBytes(file.toPath()));
    }
    // The autoplay PendingIntent was the first broadcast the app sent.
    assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());
    // Reads the saved file from disk into a fresh map, showing that the save included the second
    // download.
    assertTrue(AudioCacheMap.load(service.getFileStreamPath("downloads"), 1024).isCached(url("two.mp3")));

    // Asked again, a cached uri is answered from the cache and holds no notification.
    assertTrue(client.downloadItem(url("one.mp3")));
    host.runUntilReceived(BROADCAST_ALREADY_IN_CACHE);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void forcedDownloadReplacesTheFile() throws Exception {
    // Overwrites the downloaded file with one byte, so only a real second download can restore its
    // body.
    String path = download("a.mp3");
    Files.write(new File(path).toPath(), new byte[] {1});
    service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA_FROM_URI, url("a.mp3"))
        .putExtra(EXTRA_OVERWRITE, true), 0, 2);
    // The count is 2 because download already consumed one DOWNLOADED broadcast.
    host.runUntil(() -> host.received(BROADCAST_DOWNLOADED).size() == 2);
    assertArrayEquals(body("/a.mp3"), Files.readAllBytes(new File(path).toPath()));
  }

  @Test
  public void refusedDownloadsEndInError() throws Exception {
    // An empty uri is refused at once with false, and no broadcast is sent.
    assertFalse(client.downloadItem(""));
    // page.html is served as text/html and missing.mp3 as a 404; both must end in ERROR with no
    // file left in the cache directory.
    for (String name : new String[] {"page.html", "missing.mp3"}) {
      int errors = host.received(BROADCAST_ERROR).size();
      assertTrue(client.downloadItem(url(name)));
      host.runUntil(() -> host.received(BROADCAST_ERROR).size() > errors);
      assertEquals(CacheItem.Status.ERROR, client.getItem(url(name)).status);
      assertFalse(new File(client.getCacheDirectory(), name).exists());
    }
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFileInTheBackground() throws Exception {
    String path = download("gone.mp3");
    // DELETE goes through onStartCommand, and the DELETED broadcast carries both the uri and the
    // path that was removed.
    command("DELETE", EXTRA_FROM_URI, url("gone.mp3"));
    host.runUntilReceived(BROADCAST_DELETED);
    Intent deleted = host.received(BROADCAST_DELETED).get(0);
    assertEquals(url("gone.mp3"), deleted.getStringExtra(EXTRA_FROM_URI));
    assertEquals(path, deleted.getStringExtra(EXTRA_TO_PATH));
    assertFalse(new File(path).exists());
    assertFalse(client.isCached(url("gone.mp3")));

    // A kept uri whose file is gone is only unmarked.
    client.setItemKeep(url("gone.mp3"), true);
    assertTrue(client.deleteItem(url("gone.mp3")));
    assertFalse(client.isCached(url("gone.mp3")));
    // The second call returns false because the flag is already clear and no file is left.
    assertFalse(client.deleteItem(url("gone.mp3")));
  }

  @Test
  public void boundClientSeesStatusChanges() throws Exception {
    // Any string works as a key. Both calls change the status, so two STATUS_CHANGE broadcasts
    // arrive, the second with ERROR.
    client.setItemStatus("uri", CacheItem.Status.DOWNLOADING);
    client.setItemProgressStatus("uri", 40, CacheItem.Status.ERROR);
    host.runUntil(() -> host.received(BROADCAST_STATUS_CHANGE).size() == 2);
    Intent change = host.received(BROADCAST_STATUS_CHANGE).get(1);
    assertEquals("ERROR", change.getStringExtra(EXTRA_STATUS));
    assertEquals("uri", change.getStringExtra(EXTRA_FILE));
    assertEquals(40, client.getItem("uri").progress);
    assertTrue(client.containsItem("uri"));
    // The item has no name, so its path is empty.
    assertEquals("", client.getItemPath("uri"));
  }

  @Test
  public void fullCacheEvictsTheOldestEntryAndItsFile() throws Exception {
    String path = download("old.mp3");
    // 1024 new keys after old.mp3 make the count one more than the limit of 1024 that the test
    // assumes, so old.mp3, the eldest entry, is evicted and its file deleted.
    for (int i = 0; i < 1024; i++) {
      client.setItemStatus("uri" + i, CacheItem.Status.READY);
    }
    assertFalse(client.containsItem(url("old.mp3")));
    assertTrue(client.containsItem("uri0"));
    assertFalse(new File(path).exists());
    // The eviction is reported as a DELETED broadcast that carries the evicted file's path.
    host.runUntilReceived(BROADCAST_DELETED);
    assertEquals(path, host.received(BROADCAST_DELETED).get(0).getStringExtra(EXTRA_TO_PATH));
  }

  @Test
  public void savedCacheComesBackOnSwitch() throws Exception {
    switchToNew("saved");
    client.setItemStatus("kept", CacheItem.Status.DOWNLOADED);
    client.setItemKeep("kept", true);
    // SAVE_CACHE with a filename writes that cache file, here the one in use.
    command("SAVE_CACHE", EXTRA_FILENAME, "saved");
    host.runUntilReceived(BROADCAST_SAVED);
    // Nothing changed since: a save only if changed is skipped.
    command("SAVE_CACHE", EXTRA_ONLY_IF_CHANGED, true);
    // No service start was queued, which shows the save was skipped.
    assertNull(shadowOf(host.app).peekNextStartedService());
    switchToNew("other");

    // With no map registered under the name, switchCache must read the file back instead of
    // reusing the map in memory.
    AudioCacheService.registerCache("saved", null); // as in a new process
    service.switchCache("saved", false);
    host.runUntilReceived(BROADCAST_LOADED);
    assertEquals(CacheItem.Status.DOWNLOADED, client.getItem("kept").status);
    assertTrue(client.isCached("kept"));

    int errors = host.received(BROADCAST_ERROR).size();
    // A file that does not exist is reported as an ERROR broadcast.
    command("LOAD_CACHE", EXTRA_FILENAME, "no-such-file");
    host.runUntil(() -> host.received(BROADCAST_ERROR).size() > errors);
  }

  @Test
  public void mergeFoldsAnOlderCacheFileIntoTheCurrentOne() throws Exception {
    switchToNew("older");
    client.setItemKeep("from-older", true);
    command("SAVE_CACHE", EXTRA_FILENAME, "older");
    host.runUntilReceived(BROADCAST_SAVED);
    switchToNew("current");
    client.setItemKeep("from-current", true);

    // The loader is started by hand with MERGE_AND_DELETE, and the wait ends once the older file
    // is gone from disk.
    host.app.startService(new Intent(host.app, AudioCacheLoader.class)
        .putExtra(EXTRA_FILENAME, "older").putExtra(MERGE_AND_DELETE, true));
    host.runUntil(() -> !service.getFileStreamPath("older").exists());
    assertTrue(client.isCached("from-older"));
    assertTrue(client.isCached("from-current"));
    // After the merge, older is no longer registered, and current is still the service's own
    // cache.
    assertNull(AudioCacheService.findCache("older"));
    assertSame(service.cache, AudioCacheService.findCache("current"));
  }

  @Test
  public void downloadUnderAnotherCacheFileIsRecordedThere() throws Exception {
    switchToNew("first");
    // Queued under first, but the downloader only runs after the switch, so the result must reach
    // first's file, not the map in use.
    assertTrue(client.downloadItem(url("late.mp3")));
    switchToNew("second"); // before the download runs
    host.runUntilReceived(BROADCAST_DOWNLOADED);
    assertFalse(client.containsItem(url("late.mp3")));
    // Loading from disk shows that first's file was written with the new item and its file name.
    AudioCacheMap first = AudioCacheMap.load(service.getFileStreamPath("first"), 1024);
    assertTrue(first.isCached(url("late.mp3")));
    assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url("late.mp3")).status);
    assertArrayEquals(body("/late.mp3"), Files.readAllBytes(new File(first.getPath(url("late.mp3"))).toPath()));

    // With no map registered under the name, the updater records the download in the file.
    AudioCacheService.registerCache("first", null);
    // Started by hand for key other; the stored path need not exist, so only the map entries are
    // checked afterwards.
    host.app.startService(new Intent("com.quadazo.abulqaremabdulqader.AudioCacheUpdater.action.SET_DOWNLOADED")
        .setClass(host.app, AudioCacheUpdater.class).putExtra(EXTRA_AUDIO_CACHE_FILENAME, "first")
        .putExtra("com.quadazo.abulqaremabdulqader.extra.KEY", "other")
        .putExtra("com.quadazo.abulqaremabdulqader.extra.PATH", "/audio/other.mp3"));
    host.runUntil(() -> host.received(BROADCAST_DOWNLOADED).size() == 2);
    first = AudioCacheMap.load(service.getFileStreamPath("first"), 1024);
    assertTrue(first.isCached("other") && first.isCached(url("late.mp3")));
  }

  @Test
  public void failedDownloadUnderAnotherCacheFileIsReleased() throws Exception {
    switchToNew("queued");
    assertTrue(client.downloadItem(url("missing.mp3")));
    switchToNew("switched"); // before the download runs
    // The failed download that was queued under the old cache must still clear its pending state
    // and stop the foreground notification.
    host.runUntil(() -> shadowOf(service).isForegroundStopped());
    assertFalse(service.isPending(url("missing.mp3")));
  }

  @Test
  public void stoppedDownloadIsCancelled() throws Exception {
    // A streaming handler that writes 500 chunks of 1000 bytes with a 10 ms pause after each,
    // about five seconds in all, so the download can be stopped partway.
    server.createContext("/slow", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // A length of 0 selects chunked transfer, so the downloader gets no content length.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int i = 0; i < 500; i++) {
          out.write(new byte[1000]);
          out.flush();
          Thread.sleep(10);
        }
      } catch (Exception e) {
        // the downloader hung up
      }
    });
    String uri = url("slow/s.mp3");
    assertTrue(client.downloadItem(uri));
    // The downloader is created by hand from the next started service intent, so the test holds
    // the instance it will destroy.
    FileDownloader downloader = host.start(FileDownloader.class, shadowOf(host.app).getNextStartedService());
    host.runUntil(() -> client.getItem(uri).status == CacheItem.Status.DOWNLOADING);
    // onDestroy sets stopped, which the read loop sees before its next chunk.
    downloader.onDestroy(); // as stopService does
    host.runUntil(() -> client.getItem(uri).status == CacheItem.Status.CANCELLED);
    // The part file is removed and never renamed, so nothing is left at the item's path.
    assertFalse(new File(client.getItemPath(uri)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
