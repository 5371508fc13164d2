package cn.melroren.roomassistant;

import frontdesk.FrontDesk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updatefeed.UpdateFeed;

/**
 * Starts the app in its host: MainActivity under Robolectric, with the front desk and update feed
 * stand-ins. The host's WebView runs no script, so this plays the page's part: it reads lines
 * from a file (the first argument) or standard input, and prints every reply and every event the
 * activity hands the page. $URL, $CODE and $QR in a line stand for the front desk's address, pairing code and QR
 * text, which change at every start. With --device-owner the tablet is provisioned before the app starts.
 * <pre>
 *   command {json}   dispatched through the AndroidHost bridge as the page does
 *   say words        the guest speaks
 *   scan text        the camera sees a QR code holding that text (while the scanner is open)
 *   wait ms          the clock moves on
 *   back             the Back key
 *   tap label        taps the button showing label in the open dialog, else in the activity,
 *                    and prints the other texts shown there
 * </pre>
 * Not part of the test suite; run.sh starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  public static void main(String[] args) {
    for (String arg : args) {
      if (arg.equals("--device-owner")) System.setProperty("launcher.owner", "true");
      else System.setProperty("launcher.script", arg);
    }
    Result result = JUnitCore.runClasses(Launcher.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void session() throws Exception {
    FrontDesk desk = new FrontDesk(System.getProperty("frontdesk.host", "127.0.0.1"), Integer.getInteger("frontdesk.port", 17780));
    // Voice hours open around the clock, so a voice call can be tried at any time.
    desk.hours("00:00", "23:59");
    desk.start();
    // The release feed needs port 443 (root); without it update.check reports the feed unreachable.
    UpdateFeed feed = null;
    try { feed = UpdateFeed.start(); } catch (Exception e) { System.out.println("update feed not started: " + e); }
    String script = System.getProperty("launcher.script", "-");
    if (Boolean.getBoolean("launcher.owner")) AppHarness.provision();
    try (AppHarness h = new AppHarness();
         BufferedReader in = new BufferedReader(script.equals("-")
             ? new InputStreamReader(System.in, StandardCharsets.UTF_8) : new FileReader(script, StandardCharsets.UTF_8))) {
      if (feed != null) h.packages(feed.apk());
      print(h);
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim().replace("$URL", desk.url()).replace("$CODE", desk.code)
            .replace("$QR", desk.qrText());
        if (line.isEmpty() || line.startsWith("#")) continue;
        System.out.println("> " + line);
        String[] part = line.split("\\s+", 2);
        String rest = part.length > 1 ? part[1] : "";
        switch (part[0]) {
          case "wait": h.advance(Long.parseLong(rest)); h.settle(200); break;
          case "back": h.back(); break;
          case "scan": h.scan(rest); break;
          case "say": h.say(rest); break;
          case "tap": List<String> shown = h.tap(rest);
            System.out.println(shown == null ? "no button shows " + rest : "shown " + shown); break;
          default: System.out.println("reply " + h.call(part[0], rest.isEmpty() ? "{}" : rest));
        }
        print(h);
      }
    } finally {
      desk.stop();
      if (feed != null) feed.close();
    }
  }

  private static void print(AppHarness h) throws Exception {
    for (JSONObject event : h.newEvents()) System.out.println("event " + event);
  }
}
