/*
 * Drives room state and commands through a paired front desk. state carries a revision that lets
 * an unchanged room be skipped, and commands change the session and forward tickets. An updater
 * marked as installing refuses commands, and a forgotten token turns state into an unauthorized
 * reply.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import frontdesk.FrontDesk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RoomStateTest {
  private final FrontDesk desk = AppHarness.desk("127.0.0.1");
  private final AppHarness h = AppHarness.allowed();

  @After public void close() { h.close(); desk.stop(); }

  @Test public void pollsTheRoomAndSendsCommands() throws Exception {
    h.pair(desk.url(), desk.code);
    JSONObject state = h.ok("state", "{}");
    long revision = state.getLong("revision");
    assertTrue(state.getJSONObject("room").isNull("session"));
    assertEquals("14:00", state.getJSONObject("settings").getJSONObject("businessHours").getString("open"));
    // Sending back the current revision gets only an unchanged flag instead of the full state.
    assertTrue(h.ok("state", "{\"revision\":" + revision + "}").getBoolean("unchanged"));

    h.ok("command", "{\"action\":\"session.start\",\"projectId\":\"p3\"}");
    // A command raises the revision, so the same request now returns the new room.
    state = h.ok("state", "{\"revision\":" + revision + "}");
    assertTrue(state.getLong("revision") > revision);
    assertEquals("p3", state.getJSONObject("room").getJSONObject("session").getString("projectId"));
    assertTrue(h.ok("command", "{\"action\":\"session.end\"}").getJSONObject("room").isNull("session"));

    JSONObject ticket = new JSONObject().put("requestId", "req-1").put("kind", "service")
        .put("message", "请送一壶热茶").put("source", "touch").put("createdAt", System.currentTimeMillis());
    h.ok("command", new JSONObject().put("action", "ticket.create").put("input", ticket).toString());
    assertEquals(1, desk.tickets.size());
    // The desk receives the ticket input exactly as it was sent, field for field.
    assertEquals(ticket.toString(), desk.tickets.get(0).toString());

    // No update feed serves a release here, so the updater is put in its installing state directly.
    Object updater = ReflectionHelpers.getField(h.activity(), "updater");
    // The installing flag alone makes the command fail without reaching the desk, as the unchanged
    // ticket count shows.
    ReflectionHelpers.setField(updater, "installing", true);
    JSONObject refused = h.call("command", new JSONObject().put("action", "ticket.create").put("input", ticket).toString());
    assertFalse(refused.getBoolean("ok"));
    assertEquals("正在安装更新，请稍候再操作", refused.getString("error"));
    assertEquals(1, desk.tickets.size());

    desk.forgetTokens();
    JSONObject denied = h.call("state", "{}");
    assertFalse(denied.getBoolean("ok"));
    // A refused token is reported as unauthorized, not as a need for staff.
    assertTrue(denied.getBoolean("unauthorized"));
    assertFalse(denied.getBoolean("staffRequired"));
    assertEquals("平板未配对或配对已失效", denied.getString("error"));
  }
}
