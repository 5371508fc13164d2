package cn.melroren.roomassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import frontdesk.FrontDesk;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
  /**
   * JUnit builds a new VoiceTest for each test method, so each test gets its own desk, which close
   * stops.
   */
  private final FrontDesk desk = AppHarness.desk("127.0.0.1");
  private AppHarness h;
  /**
   * Index of the first event that next and seen still look at.
   */
  private int from;

  @Before public void setUp() throws Exception {
    h = AppHarness.allowed();
  }

  @After public void close() { h.close(); desk.stop(); }

  /** Pairs, lets the state poll bring the hours, and starts voice from the page. */
  private void voiceOn() throws Exception {
    h.pair(desk.url(), desk.code);
    h.ok("state", "{}");
    h.ok("voice.start", "{}");
  }

  /** Voice on during open hours, until the recogniser is ready. */
  private void open() throws Exception {
    AppHarness.hours(desk, -3_600_000, 3_600_000);
    voiceOn();
    next("voice", "ready");
  }

  /** The first event of this type (and status) after the last one awaited, waiting for it. */
  private JSONObject next(String type, String status) throws Exception {
    for (int i = 0; i < 500; i++) {
      List<JSONObject> events = h.events();
      // Starts at from, so events consumed by earlier next calls are skipped.
      for (int j = from; j < events.size(); j++) {
        JSONObject e = events.get(j);
        if (e.optString("type").equals(type) && (status == null || status.equals(e.optString("status")))) {
          // Moves past the match, so the same event is never returned twice.
          from = j + 1;
          return e;
        }
      }
      // Runs up to 500 rounds of settle(20) between scans before giving up.
      h.settle(20);
    }
    // The failure lists the events not yet consumed.
    throw new AssertionError("no " + type + " " + status + " after " + h.events().subList(from, h.events().size()));
  }

  private boolean seen(String type) throws Exception {
    // Looks at the same unconsumed events without moving from.
    return h.events().subList(from, h.events().size()).stream().anyMatch(e -> e.optString("type").equals(type));
  }

  /** The wake phrase, then the greeting plays out. */
  private void wake() throws Exception {
    h.say("呼叫前台");
    next("voice", "listening");
    h.advance(1000);
  }

  @Test public void spokenCallReachesTheFrontDesk() throws Exception {
    open();
    wake();
    assertTrue(h.played.contains("voice-prompts/greeting.wav"));
    h.say("两条毛巾");
    // "Two towels" becomes the normalised draft 毛巾 2 条, marked certain, and a 4-second countdown
    // starts.
    JSONObject draft = next("speech", null);
    assertEquals("毛巾 2 条", draft.getString("text"));
    assertFalse(draft.getBoolean("uncertain"));
    assertEquals(4, next("voice-countdown", null).getInt("remaining"));
    // No ticket exists before the countdown ends; advancing 4000 ms sends it with the draft's
    // requestId.
    assertTrue(desk.tickets.isEmpty());
    h.advance(4000);
    assertEquals(draft.getString("requestId"), next("voice-sent", null).getString("requestId"));
    JSONObject ticket = desk.tickets.get(0);
    assertEquals("毛巾 2 条", ticket.getString("message"));
    assertEquals("voice", ticket.getString("source"));
    assertEquals(draft.getString("requestId"), ticket.getString("requestId"));
    h.advance(300);
    // The notified prompt has played 300 ms after sending, and nothing remains in voicePending.
    assertTrue(h.played.contains("voice-prompts/notified.wav"));
    assertEquals(0, h.ok("config", "{}").getJSONArray("voicePending").length());
  }

  @Test public void reviewConfirmAndCancelByVoice() throws Exception {
    open();
    wake();
    // A request with more than the known items waits for review; 发送 sends it.
    h.say("两条毛巾送到三号房");
    JSONObject draft = next("speech", null);
    // Adding a destination makes the draft uncertain: after 6000 ms its prompt has played but no
    // ticket exists, and the ticket sent on 发送 carries the spoken text unchanged.
    assertTrue(draft.getBoolean("uncertain"));
    h.advance(6000);
    assertTrue(h.played.contains("voice-prompts/review.wav"));
    assertTrue(desk.tickets.isEmpty());
    h.say("发送");
    next("voice-sent", null);
    assertEquals("两条毛巾送到三号房", desk.tickets.get(0).getString("message"));

    // 取消 during the countdown drops the draft.
    h.advance(1000);
    wake();
    h.say("一杯温水");
    assertEquals("温水 1 杯", next("speech", null).getString("text"));
    // 取消 during the countdown gives voice-cancelled; 5000 ms later, past the countdown, there is
    // still only one ticket.
    h.say("取消");
    next("voice-cancelled", null);
    h.advance(5000);
    assertEquals(1, desk.tickets.size());
    assertTrue(h.played.contains("voice-prompts/cancelled.wav"));
  }

  @Test public void silenceRetriesOnceThenTimesOut() throws Exception {
    open();
    wake();
    // 10 s of silence gives one voice-retry and a new listening event with retry set. A second 10
    // s ends in timeout and a return to ready, with no second retry.
    h.advance(10_000);
    next("voice-retry", null);
    assertTrue(next("voice", "listening").getBoolean("retry"));
    assertTrue(h.played.contains("voice-prompts/retry.wav"));
    h.advance(10_000);
    next("voice", "timeout");
    next("voice", "ready");
    assertFalse(seen("voice-retry"));
  }

  @Test public void closedHoursReportScheduled() throws Exception {
    // Hours that start an hour from now leave the room out of hours, so voice reports scheduled
    // and the wake phrase starts no listening.
    AppHarness.hours(desk, 3_600_000, 7_200_000);
    voiceOn();
    next("voice", "scheduled");
    h.say("呼叫前台");
    h.settle(300);
    assertFalse(h.events().subList(from, h.events().size()).stream()
        .anyMatch(e -> "listening".equals(e.optString("status"))));
  }

  @Test public void failedDeliveryStaysPending() throws Exception {
    open();
    wake();
    h.say("两条浴巾");
    next("speech", null);
    // Stopping the desk before the countdown ends makes the send fail. The error carries the item,
    // which stays in voicePending unchanged, and the unreachable prompt plays.
    desk.stop();
    h.advance(4000);
    JSONObject error = next("voice-send-error", null);
    assertEquals("浴巾 2 条", error.getJSONObject("item").getString("message"));
    JSONObject pending = h.ok("config", "{}").getJSONArray("voicePending").getJSONObject(0);
    assertEquals(error.getJSONObject("item").toString(), pending.toString());
    h.advance(300);
    assertTrue(h.played.contains("voice-prompts/desk_unreachable.wav"));
  }

  @Test public void spokenMusicCommandReachesThePage() throws Exception {
    AppHarness.hours(desk, -3_600_000, 3_600_000);
    h.pair(desk.url(), desk.code);
    // The library syncs between sessions.
    for (int i = 0; !"current".equals(h.ok("music.info", "{}").optString("status")); i++) {
      if (i % 50 == 0) h.ok("state", "{}");
      assertTrue(i < 500);
      h.settle(20);
    }
    // The service starts through the app's own command, and then the page reports that p1's music
    // is playing.
    h.ok("command", "{\"action\":\"session.start\",\"projectId\":\"p1\"}");
    h.ok("music.sync", "{\"projectId\":\"p1\",\"playing\":true}");
    h.ok("voice.start", "{}");
    next("voice", "ready");
    h.say("下一首");
    // 下一首 reaches the page as a music-command with action next.
    assertEquals("next", next("music-command", null).getString("action"));

    // With voice control of music turned off, the same phrase gives no music-command.
    h.ok("music.voice", "{\"enabled\":false}");
    h.say("下一首");
    h.settle(300);
    assertFalse(seen("music-command"));
  }
}
