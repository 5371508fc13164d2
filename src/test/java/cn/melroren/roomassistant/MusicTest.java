/*
 * Runs the music library against a paired front desk. The app downloads the desk's approved tracks
 * into music-cache, reports progress back to the desk, retries after a failed integrity check and
 * goes silent when the desk's library changes. The second test plays the synced library for a
 * running session through the music.* commands and checks the MediaPlayer each command creates.
 * library watches the page events and report watches the reports the desk received; both poll with
 * short settles because syncing and reporting run off the test thread.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import frontdesk.FrontDesk;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// MusicCache's retry delay then runs on the clock that AppHarness.advance moves.
@Config(instrumentedPackages = "cn.melroren.roomassistant.MusicCache")
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
  private final FrontDesk desk = AppHarness.desk("127.0.0.1");
  private final AppHarness h = AppHarness.allowed();

  @After public void close() { h.close(); desk.stop(); }

  private File cache() { return new File(h.app.getFilesDir(), "music-cache"); }

  private void room(String action, Object key, Object value) throws Exception {
    JSONObject command = new JSONObject().put("action", action);
    if (key != null) command.put((String) key, value);
    h.ok("command", command.toString());
  }

  /** Polls state as the page does until the library reaches status; returns its info. */
  private JSONObject library(String status) throws Exception {
    for (int i = 0; i < 400; i++) {
      // A state call every 50 rounds, about once per second of settling, keeps the app polling the
      // desk as the page would.
      if (i % 50 == 0) h.ok("state", "{}");
      // Only the newest music-library event counts; without one, the empty info never matches and
      // the loop settles on.
      JSONObject info = h.events().stream().filter(e -> e.optString("type").equals("music-library"))
          .reduce((a, b) -> b).map(e -> e.optJSONObject("info")).orElse(new JSONObject());
      if (status.equals(info.optString("status"))) return info;
      h.settle(20);
    }
    throw new AssertionError("library never " + status);
  }

  /** The front desk's latest report of status, waiting for the app's reporter thread. */
  private JSONObject report(String status) throws Exception {
    for (int i = 0; i < 250; i++) {
      // The list is read under its own lock and newest first, so the latest report with this
      // status wins.
      synchronized (desk.musicReports) {
        for (int j = desk.musicReports.size() - 1; j >= 0; j--)
          if (desk.musicReports.get(j).optString("status").equals(status)) return desk.musicReports.get(j);
      }
      h.settle(20);
    }
    throw new AssertionError("no " + status + " report");
  }

  @Test public void syncsTheApprovedLibraryFromTheFrontDesk() throws Exception {
    h.pair(desk.url(), desk.code);
    room("session.start", "projectId", "p2");
    desk.corrupt(5);
    // While a session runs, the library reports waiting and no catalog is written yet.
    library("waiting");
    assertFalse(new File(cache(), "catalog.json").exists());

    room("session.end", null, null);
    // Ending the session lets the sync run; the corrupted download fails its check, and the same
    // error reaches both the page event and the desk's report.
    assertEquals("音乐完整性校验失败，将自动重试", library("error").getString("error"));
    assertEquals("音乐完整性校验失败，将自动重试", report("error").getString("error"));
    desk.corrupt(-1);
    // Even after the desk serves good data and the app polls again, the status stays error until
    // the retry delay has passed on the harness clock.
    h.ok("state", "{}");
    h.settle(300);
    assertEquals("error", h.ok("music.info", "{}").getString("status"));

    // 31 s of clock time lets the scheduled retry run, which now fetches all 118 tracks.
    h.advance(31_000);
    JSONObject info = library("current");
    assertEquals(118, info.getInt("availableCount"));
    assertEquals(118, report("current").getInt("done"));
    JSONObject catalog = new JSONObject(new String(Files.readAllBytes(new File(cache(), "catalog.json").toPath()), "UTF-8"));
    assertEquals(desk.library().toString(), catalog.toString());
    JSONArray tracks = catalog.getJSONArray("tracks");
    // Each cached file, named by its track id plus .wav, must have the size the catalog lists.
    for (int i = 0; i < tracks.length(); i++)
      assertEquals(tracks.getJSONObject(i).getLong("size"), new File(cache(), tracks.getJSONObject(i).getString("id") + ".wav").length());

    // A changed desk library makes the cached one stale: the app reports the error and offers no
    // tracks.
    desk.changeLibrary();
    assertEquals("仅播放指定118首SPA轻音乐，当前曲库未准备完整，保持静音", library("error").getString("error"));
    assertEquals(0, h.ok("music.info", "{}").getInt("availableCount"));

    h.ok("forget", "{}");
    assertFalse(new File(cache(), "catalog.json").exists());
    assertEquals("", h.ok("music.info", "{}").getString("status"));
  }

  @Test public void playsTheSyncedLibraryForTheRunningSession() throws Exception {
    h.pair(desk.url(), desk.code);
    library("current");
    // The host's player opens the cached tracks (AppHarness); each of the stand-in's lasts 200 ms,
    // so the clock stays put while a track is checked.
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    room("session.start", "projectId", "p1");
    h.ok("music.sync", "{\"projectId\":\"p1\",\"playing\":true}");
    // The newest player is the one music.sync just created, and it is the only one so far.
    MediaPlayer playing = players.get(players.size() - 1);
    assertTrue(playing.isPlaying());
    assertEquals(1, players.size());
    JSONObject playback = h.ok("music.info", "{}").getJSONObject("playback");
    assertEquals("library", playback.getString("source"));
    assertEquals(118, playback.getInt("count"));
    String first = playback.getString("title");
    // The player's source is the cached file of the track named in playback, found through file().
    assertEquals(file(first), shadowOf(playing).getDataSource());

    // Next and previous each create a new player, so the list grows to three after previous, and
    // its last entry plays the first track again.
    h.ok("music.next", "{}");
    assertEquals(2, players.size());
    String next = h.ok("music.info", "{}").getJSONObject("playback").getString("title");
    assertFalse(first.equals(next));
    assertEquals(file(next), shadowOf(players.get(1)).getDataSource());
    h.ok("music.previous", "{}");
    assertEquals(first, h.ok("music.info", "{}").getJSONObject("playback").getString("title"));
    assertEquals(file(first), shadowOf(players.get(players.size() - 1)).getDataSource());

    playing = players.get(players.size() - 1);
    int length = playing.getDuration();
    // Seek positions are clamped: -5 becomes 0 and 999999 becomes the track's duration.
    h.ok("music.seek", "{\"position\":-5}");
    assertEquals(0, playing.getCurrentPosition());
    h.ok("music.seek", "{\"position\":999999}");
    assertEquals(length, playing.getCurrentPosition());

    h.ok("music.volume", "{\"volume\":0.8}");
    assertEquals(0.8f, h.app.getSharedPreferences("room", Context.MODE_PRIVATE).getFloat("volume", 0), 0.001);
    // Volume is stored in the room preferences and is clamped too: 3 is saved as 1.
    h.ok("music.volume", "{\"volume\":3}");
    assertEquals(1f, h.app.getSharedPreferences("room", Context.MODE_PRIVATE).getFloat("volume", 0), 0.001);

    JSONObject refused = h.call("music.select", "{\"id\":\"x\"}");
    assertFalse(refused.getBoolean("ok"));
    assertEquals("统一使用前台同步的SPA轻音乐，未同步完成时保持静音", refused.getString("error"));

    AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
    // Losing audio focus to another app pauses the current player and sends a music event with an
    // error; a later music.sync plays again.
    shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    h.pump();
    playing = players.get(players.size() - 1);
    assertFalse(playing.isPlaying());
    assertEquals("音频已由其他应用接管，可点击继续音乐", h.event("music").getString("error"));

    h.ok("music.sync", "{\"projectId\":\"p1\",\"playing\":true}");
    assertTrue(players.get(players.size() - 1).isPlaying());
    room("session.music", "enabled", false);
    // Once session music is turned off, the player is found stopped after 6 s of clock time.
    h.advance(6000);
    assertFalse(players.get(players.size() - 1).isPlaying());
  }

  /** The cached file of the library's track with this name, as the player's source. */
  private DataSource file(String name) throws Exception {
    // Looks the name up in the desk's library and builds the DataSource the player would hold for
    // that track's id.wav in music-cache; an unknown name fails the test.
    JSONArray tracks = desk.library().getJSONArray("tracks");
    for (int i = 0; i < tracks.length(); i++)
      if (tracks.getJSONObject(i).getString("name").equals(name))
        return DataSource.toDataSource(new File(cache(), tracks.getJSONObject(i).getString("id") + ".wav").getAbsolutePath());
    throw new AssertionError(name);
  }
}
