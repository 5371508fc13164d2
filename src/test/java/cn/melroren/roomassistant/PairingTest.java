/*
 * Checks both ways of pairing with the front desk: scanning its QR code through pair.scan and
 * pair.qr, and typing the address, code and name into pair. Each refusal is checked before the
 * pairing that succeeds. The connection service must start only after pairing succeeds, and then
 * the saved base and name are checked in the room preferences.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import frontdesk.FrontDesk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
  /**
   * The desk's address comes from the frontdesk.lan property when it is set.
   */
  private final FrontDesk desk = AppHarness.desk(System.getProperty("frontdesk.lan", "10.231.0.1"));
  private final AppHarness h = AppHarness.allowed();

  // pair.qr refuses loopback, so the front desk listens on this machine's private test address.
  @After public void close() { h.close(); desk.stop(); }

  private String error(String command, JSONObject payload) throws Exception {
    // Sends a command that must fail and returns its error text.
    JSONObject reply = h.call(command, payload.toString());
    assertFalse(reply.getBoolean("ok"));
    return reply.getString("error");
  }

  /** The pair-scan event after the first seen ones, showing the camera the code until one arrives. */
  private JSONObject scanned(int seen, String text) throws Exception {
    for (int i = 0; i < 50; i++) {
      // The events are read again each round and indexed by seen, so scans already handled earlier
      // in the test are skipped.
      List<JSONObject> scans = h.events().stream().filter(e -> e.optString("type").equals("pair-scan")).toList();
      if (scans.size() > seen) return scans.get(seen);
      // The code is shown only while the scanner is open; otherwise the harness settles 100 ms,
      // giving about 5 s in all.
      if (text != null && h.scan != null) h.scan(text); else h.settle(100);
    }
    throw new AssertionError("no pair-scan event");
  }

  @Test public void pairsByScanningTheFrontDesksCode() throws Exception {
    shadowOf(h.app).denyPermissions(Manifest.permission.CAMERA);
    h.allow = false;
    // With camera permission denied, the scan fails and reports its error as a pair-scan event.
    h.ok("pair.scan", "{}");
    assertEquals("未允许相机权限，可在系统设置中允许后扫码，或使用手动连接", scanned(0, null).getString("error"));

    h.allow = true;
    h.ok("pair.scan", "{}");
    JSONObject event = scanned(1, desk.qrText());
    assertEquals(desk.qrText(), event.getString("text"));

    JSONObject qr = new JSONObject(event.getString("text"));
    // Picks a 32-character host id that differs from the desk's: all zeros, unless the desk's id
    // is already all zeros.
    String other = desk.hostId.equals("0".repeat(32)) ? "1".repeat(32) : "0".repeat(32);
    assertEquals("未能连接前台。请确认前台和平板在同一店内网络、连接服务已开启，再刷新二维码重试",
        error("pair.qr", new JSONObject(qr.toString()).put("hostId", other)));
    assertEquals("二维码必须使用店内网络地址", error("pair.qr",
        new JSONObject(qr.toString()).put("addresses", new JSONArray().put("http://127.0.0.1:17780"))));
    assertEquals("请扫描房间助手的配对二维码", error("pair.qr", new JSONObject(qr.toString()).put("type", "wifi")));
    // None of the refused codes may start the connection service.
    assertFalse(h.services.containsKey(RoomConnectionService.class));

    assertTrue(h.ok("pair.qr", qr.toString()).getBoolean("paired"));
    SharedPreferences prefs = h.app.getSharedPreferences("room", Context.MODE_PRIVATE);
    assertEquals(desk.url(), prefs.getString("base", ""));
    assertEquals("1号房平板", prefs.getString("name", ""));
    assertTrue(h.services.containsKey(RoomConnectionService.class));
    // Once the tablet is paired, a new scan is refused until the pairing is undone.
    assertEquals("请先解除当前配对", error("pair.scan", new JSONObject()));
  }

  @Test public void pairsByHandWithAddressCodeAndName() throws Exception {
    // Adds one to the code, wraps at a million and pads to six digits: 123456 gives 123457, and
    // 999999 gives 000000.
    String wrong = String.format("%06d", (Integer.parseInt(desk.code) + 1) % 1_000_000);
    JSONObject pair = new JSONObject().put("base", desk.url()).put("name", "3号房平板");
    assertEquals("配对码不正确", error("pair", new JSONObject(pair.toString()).put("code", wrong)));
    // A public address and port 80 are refused as well, and neither starts the service.
    assertEquals("仅支持店内局域网或本机地址", error("pair", new JSONObject(pair.toString()).put("base", "http://8.8.8.8:17780")));
    assertEquals("主机端口无效", error("pair", new JSONObject(pair.toString()).put("base", "http://10.0.0.2:80")));
    assertFalse(h.services.containsKey(RoomConnectionService.class));

    assertTrue(h.ok("pair", pair.put("code", desk.code).toString()).getBoolean("paired"));
    SharedPreferences prefs = h.app.getSharedPreferences("room", Context.MODE_PRIVATE);
    assertEquals(desk.url(), prefs.getString("base", ""));
    assertEquals("3号房平板", prefs.getString("name", ""));
    assertTrue(h.services.containsKey(RoomConnectionService.class));
    // The new pairing works at once: state returns the room.
    assertTrue(h.ok("state", "{}").has("room"));
  }
}
