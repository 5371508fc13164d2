/*
 * Exercises the background connection service that keeps polling the front desk after pairing. Its
 * notification text and the connection block of the config reply follow a working poll, a refused
 * token and a removed token. A second test checks that forget stops both background services and
 * wipes the music cache and stored pairing. Both tests share one front desk and one harness, which
 * the @After method closes and stops.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import frontdesk.FrontDesk;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
  private final FrontDesk desk = AppHarness.desk("127.0.0.1");
  private AppHarness h;

  @After public void close() { if (h != null) h.close(); desk.stop(); }

  private JSONObject connection() throws Exception { return h.ok("config", "{}").getJSONObject("connection"); }

  private String notice() {
    // Returns the text of the notification posted under id 62, or an empty string while none is
    // posted, so await can compare it before the service has posted anything.
    Notification n = shadowOf(h.app.getSystemService(NotificationManager.class)).getNotification(62);
    return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  private void await(BooleanSupplier done) throws Exception {
    // Checks, then settles the harness 20 ms, until done holds; the deadline is 20 s of wall-clock
    // time, not the Robolectric clock, and missing it fails the test.
    for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); h.settle(20))
      if (System.currentTimeMillis() > end) throw new AssertionError("condition never met");
  }

  @Test public void pollsTheFrontDeskInTheBackground() throws Exception {
    h = new AppHarness();
    h.allow = false;
    h.pair(desk.url(), desk.code);
    await(() -> notice().equals("前台已连接，息屏保持联系"));
    JSONObject connection = connection();
    assertTrue(connection.getBoolean("running"));
    assertTrue(connection.getLong("lastSuccessAt") > 0);
    assertEquals("", connection.getString("error"));

    // No refresh from here on: the next scheduled poll finds the token refused.
    desk.forgetTokens();
    await(() -> notice().equals("配对已失效，请打开助手重新配对"));
    connection = connection();
    assertTrue(connection.getBoolean("running"));
    assertEquals("配对已失效，请打开助手重新配对", connection.getString("error"));

    // Dropping only the stored token, with no forget command, must be enough for the service to
    // stop once the harness pumps.
    h.app.getSharedPreferences("room", Context.MODE_PRIVATE).edit().remove("token").commit();
    h.pump();
    assertFalse(h.services.containsKey(RoomConnectionService.class));
    assertFalse(connection().getBoolean("running"));
  }

  @Test public void forgetEndsThePairing() throws Exception {
    // Voice hours closed now, so the voice service waits for them without loading a model.
    long now = Math.floorMod(System.currentTimeMillis() + 8 * 3_600_000L, 86_400_000L) / 60_000;
    desk.hours(String.format("%02d:%02d", (now / 60 + 2) % 24, now % 60), String.format("%02d:%02d", (now / 60 + 3) % 24, now % 60));
    h = AppHarness.allowed();
    h.pair(desk.url(), desk.code);
    h.ok("state", "{}");
    // BooleanSupplier cannot throw checked exceptions, so a failed music.info call is rethrown
    // unchecked; the wait ends when every one of the desk's tracks is available.
    await(() -> { try { return h.ok("music.info", "{}").getInt("availableCount") == FrontDesk.TRACKS; }
      catch (Exception e) { throw new IllegalStateException(e); } });
    h.ok("voice.start", "{}");
    assertTrue(h.services.containsKey(VoiceService.class));
    assertTrue(h.services.containsKey(RoomConnectionService.class));

    h.ok("forget", "{}");
    assertFalse(VoiceService.running);
    assertFalse(h.services.containsKey(VoiceService.class));
    assertFalse(h.services.containsKey(RoomConnectionService.class));
    JSONObject music = h.ok("music.info", "{}");
    assertEquals("", music.getString("status"));
    assertEquals(0, music.getInt("availableCount"));
    assertFalse(new File(h.app.getFilesDir(), "music-cache/catalog.json").exists());
    SharedPreferences prefs = h.app.getSharedPreferences("room", Context.MODE_PRIVATE);
    for (String key : new String[] {"base", "token", "name"}) assertFalse(key, prefs.contains(key));
    JSONObject config = h.ok("config", "{}");
    assertFalse(config.getBoolean("paired"));
    assertFalse(config.getJSONObject("connection").getBoolean("running"));
  }
}
