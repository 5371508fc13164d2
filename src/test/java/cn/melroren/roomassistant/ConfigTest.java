/*
 * Pairs the app with a local front desk and checks the config command's reply. It must report the
 * pairing, base address, name, version and last connection time, but leave the stored token out.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import frontdesk.FrontDesk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
  @Test public void reportsThePairingWithoutItsToken() throws Exception {
    FrontDesk desk = AppHarness.desk("127.0.0.1");
    try (AppHarness h = AppHarness.allowed()) {
      assertFalse(h.ok("config", "{}").getBoolean("paired"));
      h.pair(desk.url(), desk.code);
      h.ok("state", "{}");
      JSONObject config = h.ok("config", "{}");
      // The token is read straight from the app's room preferences and then looked for anywhere in
      // the text of the config reply.
      String token = h.app.getSharedPreferences("room", 0).getString("token", "");
      assertTrue(config.getBoolean("paired"));
      assertEquals(desk.url(), config.getString("base"));
      assertEquals("房间平板", config.getString("name"));
      assertEquals(44, config.getString("pairingScope").length());
      assertFalse(config.toString().contains(token));
      assertEquals("1.0.0", config.getString("version"));
      assertTrue(config.getJSONObject("connection").has("lastSuccessAt"));
    } finally { desk.stop(); }
  }
}
