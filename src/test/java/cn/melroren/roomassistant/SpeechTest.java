/*
 * Checks how spoken prompts and narration clips reach Android's MediaPlayer when they are driven
 * by the same commands the page sends. Robolectric's ShadowMediaPlayer create listener collects
 * every player the app makes into players, in creation order, so each test can read a player's
 * data source, state and left volume afterwards. Playback starts are delayed work on the main
 * looper, so the tests move its clock by hand with idleFor and assert on both sides of a delay.
 * Errors are seen only through speech-error events, which dispatch turns into its boolean result.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  private static final String CLIP = "5e1a0c9b7d3f2a4e6b80";
  /**
   * Creation order matters: last() takes the newest entry, and count() scans all of them.
   */
  private final List<MediaPlayer> players = new ArrayList<>();
  /**
   * The main looper's clock moves only through idleFor, which also runs every task that falls due,
   * so a 399 ms versus 400 ms check is exact and not racy.
   */
  private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
  private AppHarness h;

  @Before public void start() {
    // The listener is set before the harness is built so that no player is missed, and the list is
    // cleared afterwards so each test counts only the players its own commands create.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    h = new AppHarness();
    players.clear();
  }

  @After public void close() { h.close(); }

  /** Dispatches like the page; true when the page was told of a speech error meanwhile. */
  private boolean dispatch(String command, String payload) throws Exception {
    // The first newEvents result is thrown away, and the result checked below comes from the call
    // made after the command, so the return value concerns this command alone.
    h.newEvents();
    h.call(command, payload);
    // optString gives an empty string for an event without a type, so such events never match.
    return h.newEvents().stream().anyMatch(e -> e.optString("type").equals("speech-error"));
  }

  private boolean speak(String text) throws Exception {
    return dispatch("speak", "{\"text\":\"" + text + "\"}");
  }

  private MediaPlayer last() { return players.get(players.size() - 1); }

  private boolean plays(MediaPlayer p, String file) {
    // Compares against the DataSource that Robolectric builds for the same path, so a player
    // counts only for that exact file.
    return shadowOf(p).getDataSource().equals(DataSource.toDataSource(file));
  }

  private boolean playing(MediaPlayer p) { return shadowOf(p).getState() == State.STARTED; }

  private long count(String file) {
    return players.stream().filter(p -> plays(p, "voice-prompts/" + file)).count();
  }

  @Test public void speakPlaysItsClipAtPromptVolume() throws Exception {
    assertFalse(speak("贵宾您好，有什么可以帮您？"));
    MediaPlayer p = last();
    assertTrue(plays(p, "voice-prompts/greeting.wav"));
    // The player exists at once but starts only after a 250 ms delay on the looper.
    assertFalse(playing(p));
    looper.idleFor(Duration.ofMillis(250));
    assertTrue(playing(p));
    // Prompts start at volume 0.55, and the later speech.volume of 0.8 is applied to the player
    // that is already playing.
    assertEquals(.55f, shadowOf(p).getLeftVolume(), 1e-6);
    dispatch("speech.volume", "{\"volume\":0.8}");
    assertEquals(.8f, shadowOf(p).getLeftVolume(), 1e-6);

    int before = players.size();
    // A phrase with no prompt (booking a plane ticket) is reported as a speech error. A
    // massage-stage phrase with no clip of its own falls back to stage_unknown.wav. Only the
    // second makes a player, hence before + 1.
    assertTrue(speak("帮我订一张机票"));
    assertFalse(speak("现在进行足底按摩"));
    looper.idleFor(Duration.ofSeconds(2));
    assertEquals(before + 1, players.size());
    assertTrue(plays(last(), "voice-prompts/stage_unknown.wav"));
  }

  @Test public void queueSkipsRepeatsAndEndDropsFiveMinutePrompt() throws Exception {
    speak("已取消");
    speak("已通知前台");
    speak("已通知前台");
    speak("距离本次服务结束还有五分钟。");
    speak("本次服务已结束，感谢您的光临。");
    looper.idleFor(Duration.ofSeconds(5));
    // Five phrases give three players: 已取消 and 已通知前台 play their clips, the repeated 已通知前台 is
    // skipped, and the end-of-service prompt removes the five-minute prompt that is still waiting,
    // so the last player plays end.wav.
    assertEquals(3, players.size());
    assertEquals(1, count("notified.wav"));
    assertEquals(0, count("five.wav"));
    assertTrue(plays(last(), "voice-prompts/end.wav"));
  }

  @Test public void narrationPlaysAtGainTimesVolumeAfterItsDelay() throws Exception {
    dispatch("narration.volume", "{\"volume\":0.6}");
    // With narration volume 0.6, the massage group plays at 0.3, a gain of 0.5 here. The later
    // play without a group comes out at 0.6, a gain of 1.
    dispatch("narration.play", "{\"id\":\"" + CLIP + "\",\"group\":\"massage\",\"ttlMs\":10000,\"delayMs\":400}");
    MediaPlayer p = last();
    assertTrue(plays(p, "voice-narration/" + CLIP + ".wav"));
    // With delayMs 400, the clip is still stopped after 399 ms and started after 1 ms more.
    looper.idleFor(Duration.ofMillis(399));
    assertFalse(playing(p));
    looper.idleFor(Duration.ofMillis(1));
    assertTrue(playing(p));
    assertEquals(.3f, shadowOf(p).getLeftVolume(), 1e-6);
    dispatch("narration.stop", "{}");
    // END is the shadow state after release(), so narration.stop frees the player rather than
    // pausing it.
    assertEquals(State.END, shadowOf(p).getState());

    // A prompt cuts narration short and plays in its place.
    dispatch("narration.play", "{\"id\":\"" + CLIP + "\",\"ttlMs\":10000}");
    MediaPlayer again = last();
    // Without delayMs the clip starts with no looper time passing.
    assertTrue(playing(again));
    assertEquals(.6f, shadowOf(again).getLeftVolume(), 1e-6);
    speak("已取消");
    // The narration player is released as soon as the prompt is spoken, before the prompt's own
    // 250 ms start delay has passed.
    assertEquals(State.END, shadowOf(again).getState());
    looper.idleFor(Duration.ofMillis(250));
    assertTrue(plays(last(), "voice-prompts/cancelled.wav") && playing(last()));
  }

  @Test public void narrationIsRefusedWhenItCannotPlay() throws Exception {
    // Each request before the first players check must be refused without making a player. The
    // cases are a 3000 ms ttl with a 500 ms delay, an id with no clip (the only one reported as a
    // speech error), volume 0, and an active conversation.
    dispatch("narration.play", "{\"id\":\"" + CLIP + "\",\"ttlMs\":3000,\"delayMs\":500}");
    assertTrue(dispatch("narration.play", "{\"id\":\"0123456789abcdef0123\",\"ttlMs\":10000}"));
    dispatch("narration.volume", "{\"volume\":0}");
    dispatch("narration.play", "{\"id\":\"" + CLIP + "\",\"ttlMs\":10000}");
    dispatch("narration.volume", "{\"volume\":0.35}");
    SerenaSpeech.get(h.activity()).conversation(true);
    dispatch("narration.play", "{\"id\":\"" + CLIP + "\",\"ttlMs\":10000}");
    SerenaSpeech.get(h.activity()).conversation(false);
    assertEquals(0, players.size());
    // The same request is accepted once volume is above 0 again and the conversation has ended.
    dispatch("narration.play", "{\"id\":\"" + CLIP + "\",\"ttlMs\":10000}");
    assertEquals(1, players.size());

    // Narration may wait behind the five-minute prompt, but is dropped if it no longer fits.
    dispatch("narration.stop", "{}");
    speak("距离本次服务结束还有五分钟。");
    dispatch("narration.play", "{\"id\":\"" + CLIP + "\",\"ttlMs\":3100}");
    looper.idleFor(Duration.ofSeconds(2));
    // The three players are the stopped narration, the five-minute prompt and the second
    // narration, whose player ends in END without being stopped by the test.
    assertEquals(3, players.size());
    assertEquals(State.END, shadowOf(last()).getState());
  }
}
