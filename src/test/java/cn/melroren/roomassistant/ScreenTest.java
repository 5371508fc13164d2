/*
 * Checks that the activity keeps the screen on while a session runs, and lets it sleep in an empty
 * room after the configured idle minutes, counted from the last touch.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import frontdesk.FrontDesk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  @Test public void screenSleepsOnlyInAnEmptyRoom() throws Exception {
    FrontDesk desk = AppHarness.desk("127.0.0.1");
    try (AppHarness h = new AppHarness()) {
      h.allow = false;
      h.pair(desk.url(), desk.code);
      h.ok("state", "{}");
      h.ok("screen.configure", "{\"minutes\":5}");
      assertEquals(5, h.ok("config", "{}").getInt("idleScreenMinutes"));
      h.advance(200_000);
      // Both clocks are read before the touch: elapsedRealtime is what advanceTo waits on, and
      // uptimeMillis stamps the touch event.
      long touched = SystemClock.elapsedRealtime(), at = SystemClock.uptimeMillis();
      h.activity().dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
      // Window updates move Robolectric's clock a little beyond what advance asks, so go by the clock.
      advanceTo(h, touched + 299_000);
      assertTrue(awake(h));
      advanceTo(h, touched + 301_000);
      assertFalse(awake(h));

      h.ok("command", "{\"action\":\"session.start\",\"projectId\":\"p1\"}");
      h.pump();
      assertTrue(awake(h));
      h.advance(360_000);
      assertTrue(awake(h));

      h.ok("screen.configure", "{\"minutes\":7}");
      // A request for 7 minutes is not kept as given; config reports 20.
      assertEquals(20, h.ok("config", "{}").getInt("idleScreenMinutes"));
    } finally {
      desk.stop();
    }
  }

  private static void advanceTo(AppHarness h, long time) {
    while (SystemClock.elapsedRealtime() < time) h.advance(500);
  }

  private static boolean awake(AppHarness h) {
    return (h.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }
}
