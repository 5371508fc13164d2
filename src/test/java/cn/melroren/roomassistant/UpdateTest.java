/*
 * Exercises the app's self-update path against two local servers: an UpdateFeed that offers
 * releases, and FrontDesk, whose room state decides when installing is allowed. Each updater step
 * is a page command (update.check, update.install, update.info), and until polls update.info for
 * an expected status, so tests follow the updater's state rather than its timing. The room must
 * have been empty long enough before anything installs, which app() arranges with spaced state
 * polls. A voice call or a running service makes the install wait with a reason. A separate test
 * checks that UpdateProvider hands out only exactly named APKs under files/updates, and only for
 * reading.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import frontdesk.FrontDesk;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import updatefeed.UpdateFeed;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final String AUTHORITY = "cn.melroren.roomassistant.updates";
  private UpdateFeed feed;
  private FrontDesk desk;
  private AppHarness h;

  @Before public void start() throws Exception {
    // Each test gets a new feed and desk. The hours (-3 600 000, 3 600 000) put now inside
    // business hours, unlike VoiceTest's (+1 h, +2 h), which gives scheduled.
    feed = UpdateFeed.start();
    desk = AppHarness.desk("127.0.0.1");
    AppHarness.hours(desk, -3_600_000, 3_600_000);
  }

  @After public void stop() {
    // h stays null in the provider test, which never builds the app.
    if (h != null) h.close();
    desk.stop();
    feed.close();
  }

  @Test
  public void checksDownloadsAndInstallsWhileTheRoomIsEmpty() throws Exception {
    app();
    // The feed's first offer is version 1.1.0, which must reach ready after a check.
    assertEquals("1.1.0", check("ready").getString("version"));
    // The harness's installer reports success through the intent the app gave at commit.
    h.ok("update.install", "{}");
    until("current");
  }

  @Test
  public void refusesBadReleasesAndStopsForGuests() throws Exception {
    // Served before the room turns idle, so the updater's own first check sees it too.
    feed.serve(2, "signature");
    app();
    assertEquals("更新清单签名无效", check("error").getString("error"));
    // Each serve call changes what the feed offers, and the next check reports the verdict. A bad
    // signature, a wrong SHA-256 and a wrong size each give their own message, release 1 counts as
    // current, and an intact release 2 is ready again.
    feed.serve(2, "sha256");
    assertEquals("更新文件完整性校验失败", check("error").getString("error"));
    feed.serve(2, "size");
    assertEquals("更新文件大小不符", check("error").getString("error"));
    feed.serve(1, null);
    check("current");
    feed.serve(2, null);
    check("ready");

    // A guest's voice call: once the wake phrase is heard, the install waits for the call to end.
    h.ok("voice.start", "{}");
    // voice.start brings voice to ready, and the wake phrase 呼叫前台 then brings it to listening.
    voice("ready");
    h.say("呼叫前台");
    voice("listening");
    h.ok("update.install", "{}");
    // The install request does not go ahead: update.info stays ready and gives both the voice-call
    // wait reason and the not-idle error.
    JSONObject waiting = h.ok("update.info", "{}");
    assertEquals("ready", waiting.getString("status"));
    assertEquals("正在处理语音呼叫，结束后继续更新", waiting.getString("waitReason"));
    assertEquals("服务进行中或前台未连接，空闲后再安装", waiting.getString("error"));
    // voice.disarm ends the call and returns voice to ready.
    h.ok("voice.disarm", "{}");
    voice("ready");

    // A guest arrives: the front desk starts a service, and the install's own check of the room sees it.
    HttpURLConnection start = (HttpURLConnection) new URL(desk.url() + "/v1/command").openConnection();
    start.setDoOutput(true);
    // The token is the one the app saved in its room preferences when pairing, so FrontDesk
    // accepts this request as coming from the tablet.
    start.setRequestProperty("Authorization", "Bearer "
        + h.app.getSharedPreferences("room", 0).getString("token", ""));
    start.getOutputStream().write("{\"action\":\"session.start\",\"projectId\":\"p1\"}"
        .getBytes(StandardCharsets.UTF_8));
    // getResponseCode sends the request; 200 means FrontDesk accepted the token and the p1
    // project.
    assertEquals(200, start.getResponseCode());
    h.ok("update.install", "{}");
    // The reason states that a paused service still counts as in service.
    assertEquals("服务进行中，结束服务后自动下载新版（暂停也属于服务中）", until("ready").getString("waitReason"));
    // No PackageInstaller session was opened, so nothing began installing.
    assertTrue(h.app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
  }

  /** MainActivity with the front desk paired, the room empty for 21 s and the system's package records. */
  private void app() throws Exception {
    h = AppHarness.allowed();
    h.pair(desk.url(), desk.code);
    h.packages(feed.apk());
    // State polls 7 s apart; the updater waits for 15 s of an empty room.
    for (int i = 0; i < 3; i++) {
      h.ok("state", "{}");
      h.advance(7000);
    }
    h.ok("state", "{}");
  }

  private JSONObject check(String status) throws Exception {
    h.ok("update.check", "{}");
    return until(status);
  }

  private void voice(String status) throws Exception {
    // Rechecks the latest voice event up to 400 times, with settle(25) between checks, and then
    // asserts so that a miss fails showing the last status.
    for (int i = 0; i < 400 && !status.equals(h.event("voice").optString("status")); i++) h.settle(25);
    assertEquals(status, h.event("voice").optString("status"));
  }

  /**
   * Polls update.info up to 400 times and throws an AssertionError carrying the last info, so a
   * failure shows where the updater stopped.
   */
  private JSONObject until(String status) throws Exception {
    JSONObject info = null;
    for (int i = 0; i < 400; i++) {
      info = h.ok("update.info", "{}");
      if (status.equals(info.getString("status"))) return info;
      h.settle(25);
    }
    throw new AssertionError(info);
  }

  @Test
  public void providerServesUpdateApkReadOnly() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Registering under AUTHORITY makes the content resolver route the content URI below to this
    // provider.
    UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class, AUTHORITY);
    File dir = new File(context.getFilesDir(), "updates");
    dir.mkdirs();
    byte[] apk = {1, 2, 3, 4, 5};
    Files.write(new File(dir, "57.apk").toPath(), apk);
    Uri uri = Uri.parse("content://" + AUTHORITY + "/57.apk");

    try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
        FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
      assertEquals(5, fd.getStatSize());
      assertArrayEquals(apk, in.readAllBytes());
    }
    try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
      // The query's single row carries the file size in _size.
      row.moveToFirst();
      assertEquals(5, row.getLong(row.getColumnIndexOrThrow("_size")));
    }

    // The refused URIs are another authority, a path with a folder, a name with a leading zero and
    // a query string. Each must give a null cursor and a FileNotFoundException on open.
    for (String refused : new String[] {"content://other.authority/57.apk",
        "content://" + AUTHORITY + "/updates/57.apk", "content://" + AUTHORITY + "/057.apk",
        "content://" + AUTHORITY + "/57.apk?x=1"}) {
      assertNull(refused, provider.query(Uri.parse(refused), null, null, null, null));
      refuse(provider, Uri.parse(refused), "r");
    }
    // Write access is refused even for the valid name.
    refuse(provider, uri, "w");
    refuse(provider, uri, "rw");
  }

  /**
   * fail throws AssertionError, an Error, so neither catch clause swallows it. Only
   * FileNotFoundException counts as a refusal, and any other exception fails the test.
   */
  private static void refuse(UpdateProvider provider, Uri uri, String mode) {
    try {
      provider.openFile(uri, mode).close();
      fail(uri + " " + mode);
    } catch (FileNotFoundException expected) {
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
