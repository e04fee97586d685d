/*
 * Robolectric tests of the playlist manager service. Each request is an intent whose action is the
 * key prefix plus a suffix, started through Host. Outcomes are checked in two places: the
 * broadcasts Host records, and the status readStatus returns from the application. The current
 * playlist is shared static state: setUp installs one with id "id", name "Favourites" and data
 * folder "data", and some tests clear it. The cases are expand-then-save followed by a load, a
 * plain save, failing loads, expand and save with no playlist, and cancellation.
 */
package com.quadazo.abulqaremabdulqader;

import static com.quadazo.abulqaremabdulqader.Audioplayer_1618928326_07d090499e_PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private Host host;

  @Before
  public void setUp() {
    host = new Host(INTENT_BROADCAST_PLAYLIST_LOADED, INTENT_BROADCAST_PLAYLIST_NOT_LOADED,
        INTENT_BROADCAST_PLAYLIST_EXPANDED, INTENT_BROADCAST_PLAYLIST_SAVED, INTENT_BROADCAST_ERROR);
    Playlist playlist = new Playlist();
    playlist.playlistId = "id";
    playlist.name = "Favourites";
    playlist.dataFolder = "data";
    setCurrentPlaylist(playlist);
  }

  @After
  public void tearDown() {
    host.close();
  }

  /**
   * The filename may be null, as in the cancel request, which names no file.
   */
  private static Intent request(String action, String filename) {
    return new Intent(getKeyPrefix() + action).putExtra(INTENT_EXTRA_FILENAME, filename);
  }

  /** Runs the request in a new manager until it sends a broadcast, and gives the status it left. */
  private PlaylistStatus run(Intent request) throws Exception {
    // Because broadcasts pile up over a test, counting first makes the wait end only on a
    // broadcast from this request.
    int count = host.broadcasts.size();
    host.start(Audioplayer_1618928326_07d090499e_PlaylistManager.class, request);
    host.runUntil(() -> host.broadcasts.size() > count);
    return readStatus(host.app);
  }

  /**
   * Asks for an expansion from four resource arrays, with the flag set so the manager also saves
   * the result under the given filename.
   */
  private Intent expand(String filename) {
    return request("action.EXPAND", filename)
        .putExtra(INTENT_EXTRA_FILES_RES_ID, R.array.playlist_files)
        .putExtra(INTENT_EXTRA_TITLES_RES_ID, R.array.playlist_titles)
        .putExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
        .putExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
        .putExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, true);
  }

  @Test
  public void expandSaveAndLoad() throws Exception {
    int count = host.broadcasts.size();
    host.start(Audioplayer_1618928326_07d090499e_PlaylistManager.class, expand("expanded"));
    host.runUntilReceived(INTENT_BROADCAST_PLAYLIST_SAVED);
    // Waiting ended on SAVED, but the first broadcast after the start must be EXPANDED, so
    // expansion has to be announced before the save.
    assertEquals(INTENT_BROADCAST_PLAYLIST_EXPANDED, host.broadcasts.get(count).getAction());
    assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
    String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
    assertArrayEquals(files, AudioService.playlist.files);
    // Clearing the playlist makes the later fields come only from the saved file.
    setCurrentPlaylist(null);

    // A load of a file just written is expected to report FRESH and to restore id, name, data
    // folder, files and track types.
    assertEquals(PlaylistStatus.FRESH, run(newLoadIntent(host.app, "expanded")));
    assertEquals("id", host.received(INTENT_BROADCAST_PLAYLIST_LOADED).get(0).getStringExtra(INTENT_EXTRA_PLAYLIST_ID));
    assertEquals("Favourites", getCurrentPlaylist().name);
    assertEquals("data", getCurrentPlaylist().dataFolder);
    assertArrayEquals(files, getCurrentPlaylist().files);
    assertArrayEquals(host.app.getResources().getStringArray(R.array.playlist_track_types), getCurrentPlaylist().trackTypes);
    assertFalse(isLoadingOrExpanding(host.app));
  }

  @Test
  public void saveWritesTheCurrentPlaylist() throws Exception {
    assertEquals(PlaylistStatus.SAVED, run(request("action.SAVE", "saved")));
    assertEquals("saved", host.received(INTENT_BROADCAST_PLAYLIST_SAVED).get(0).getStringExtra(INTENT_EXTRA_FILENAME));
    assertTrue(host.app.getFileStreamPath("saved").exists());
    assertFalse(isSavingOrExpanding(host.app));
  }

  @Test
  public void loadsThatGiveNoPlaylist() throws Exception {
    run(request("action.SAVE", "old"));
    // The pause makes the file older than the 1 ms maximum age given next, so that load must
    // report STALE.
    Thread.sleep(5);
    assertEquals(PlaylistStatus.STALE, run(request("action.LOAD", "old").putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 1L)));
    assertEquals(PlaylistStatus.NOT_FOUND, run(request("action.LOAD", "no-such-file")));
    // An empty filename is expected to end as a load error, not as NOT_FOUND.
    assertEquals(PlaylistStatus.ERROR_LOADING, run(request("action.LOAD", "")));
    try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
      out.write("{not json".getBytes());
    }
    assertEquals(PlaylistStatus.ERROR_LOADING, run(request("action.LOAD", "broken")));
    // Three of the four failed loads are expected to send NOT_LOADED.
    assertEquals(3, host.received(INTENT_BROADCAST_PLAYLIST_NOT_LOADED).size());
    // None of the failed loads may replace the playlist installed in setUp.
    assertEquals("id", getCurrentPlaylist().playlistId);
  }

  @Test
  public void expandAndSaveWithNoPlaylist() throws Exception {
    setCurrentPlaylist(null);
    // With no current playlist both requests fail, each sending an error broadcast, and no file is
    // written.
    assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand("none")));
    assertEquals(PlaylistStatus.ERROR_SAVING, run(request("action.SAVE", "none")));
    assertFalse(host.app.getFileStreamPath("none").exists());
    assertEquals(2, host.received(INTENT_BROADCAST_ERROR).size());
  }

  @Test
  public void cancelStopsLoadAndExpansion() throws Exception {
    run(request("action.SAVE", "saved"));
    Audioplayer_1618928326_07d090499e_PlaylistManager manager =
        host.start(Audioplayer_1618928326_07d090499e_PlaylistManager.class, request("action.CANCEL", null));
    int errors = host.received(INTENT_BROADCAST_ERROR).size();
    manager.onStartCommand(newLoadIntent(host.app, "saved"), 0, 2);
    // A load arriving after the cancel is expected to end with one more error broadcast and
    // CANCELLED_LOADING.
    host.runUntil(() -> host.received(INTENT_BROADCAST_ERROR).size() > errors);
    assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(host.app));
    manager.onStartCommand(expand("saved"), 0, 3);
    // The baseline is errors + 1 because the cancelled load's error is already in the list.
    host.runUntil(() -> host.received(INTENT_BROADCAST_ERROR).size() > errors + 1);
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
  }
}
