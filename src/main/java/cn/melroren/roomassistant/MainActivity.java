/*
 * Runs the tablet's room interface as a WebView page and acts as its native side. The page calls
 * the AndroidHost bridge's dispatch with an id, a command and a JSON payload; reply answers
 * through window.__nativeResult, while emit pushes unsolicited events to window.__nativeEvent.
 * Commands that reach the paired host run one at a time on a single-thread executor, using HTTP
 * and a bearer token kept in the "room" preferences; every other command runs on the UI thread.
 * syncMusic drives playback from the cached playlist, with a staged second player for track
 * changes and volume mixed in updateVolume. A one-second pulse drives the idle-screen policy,
 * next-track preloading and progress events, and a dead renderer leads to a rate-limited recreate.
 */
package cn.melroren.roomassistant;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Static, so its record of recent recoveries lives as long as the process and survives
   * recreate(). rendererRetry asks it whether one more automatic recreate is allowed.
   */
  private static final RendererRecovery rendererRecovery = new RendererRecovery();
  /**
   * Set to null when initialisation fails or the renderer dies, so every use checks for null
   * first.
   */
  private WebView web;
  private SharedPreferences prefs;
  private AudioManager audioManager;
  private KioskPolicy kiosk;
  private MusicCache musicCache;
  private ImmersiveWindow immersive;
  private AudioFocusRequest focusRequest;
  private MediaPlayer music;
  private LinearLayout startupView;
  private TextView startupMessage, startupDetail;
  private Button startupRetry;
  /**
   * scanning stops a second scan activity from opening. pageReady becomes true once the page calls
   * startupReady, and startupFailed then does nothing. rendererRecoveryPending marks a crash that
   * is still waiting for its delayed recreate.
   */
  private boolean scanning = false, pageReady = false, rendererRecoveryPending = false;
  /**
   * Volatile because the bridge and network threads read it as well as the UI thread. Once set,
   * further music, audio-focus and bridge work is refused.
   */
  private volatile boolean rendererInvalid = false;
  /**
   * Holds the last startup failure text, cut to 240 characters by startupFailed.
   */
  private String webFailure = "";
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so host requests run strictly one after another in the order they are
   * submitted.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Registered in onCreate with the internal permission and the ui handler, so onReceive runs on
   * the main thread. The "event" extra must be JSON text, and a missing or malformed extra is
   * silently ignored by the catch.
   */
  private final BroadcastReceiver voiceReceiver = new BroadcastReceiver() {
    public void onReceive(Context c, Intent intent) {
      try {
        JSONObject e = new JSONObject(intent.getStringExtra("event"));
        if (e.optString("type").equals("voice")) {
          // voiceArmed is true only while the reported status is "listening"; it feeds the ducking
          // decision in updateVolume.
          voiceState = e.optString("status");
          voiceArmed = voiceState.equals("listening");
          // Any voice status change ends an active voice-focus hold.
          voiceFocusUntil = 0;
          voiceWanted = prefs.getBoolean("voiceEnabled", true);
          updateVolume();
          // Listening in the foreground counts as interaction, which restarts the idle-screen
          // countdown.
          if (voiceArmed && foreground) {
            screenPolicy.touch(SystemClock.elapsedRealtime());
            applyScreenPolicy();
          }
        }
        // A focus hold applies only when visible, voice is enabled and VoiceHours says the current
        // time is open.
        if (e.optString("type").equals("voice-focus") && foreground
          && voiceWanted && VoiceHours.isOpen(System.currentTimeMillis())) {
          // The deadline is on the elapsedRealtime clock. updateVolume keeps rescheduling mixPulse
          // while now is before it, so the ducking follows the hold until it lapses.
          voiceFocusUntil = SystemClock.elapsedRealtime() + VoiceMusicFocus.HOLD_MS; updateVolume();
        }
        // Events reach the page only while the activity is in the foreground.
        if (foreground) emit(e);
      } catch (Exception e) {}
    }
  };
  /**
   * Decides from touches and session state whether FLAG_KEEP_SCREEN_ON stays set.
   */
  private final IdleScreenPolicy screenPolicy = new IdleScreenPolicy();
  /**
   * pendingListen records a listen request that may be waiting on the microphone permission;
   * startVoice then sends "listen" instead of "enable" and clears it.
   */
  private boolean pendingListen = false, voiceArmed = false;
  /**
   * Zero means no voice-focus hold is active.
   */
  private long voiceFocusUntil = 0;
  private String voiceState = "off";
  private boolean voiceWanted = false;
  private boolean foreground = true, destroyed = false;
  /**
   * speaking is driven by the speech listener and ducks music. permissionPending stops a second
   * microphone dialog from opening while one is already showing.
   */
  private boolean speaking = false, permissionPending = false;
  /**
   * Posted 20 seconds before it is needed at page load; it is removed when the page reports ready
   * or the renderer dies.
   */
  private final Runnable startupTimeout = () -> {
    if (!destroyed && !pageReady) startupFailed("等待页面启动超时");
  };
  /**
   * Runs one second after a renderer crash, and only in the foreground. The pending flag is
   * cleared first, so one crash leads to at most one attempt. If the limiter refuses, the failure
   * screen with its retry button is shown instead of recreating again.
   */
  private final Runnable rendererRetry = () -> {
    if (destroyed || !foreground || !rendererRecoveryPending) return;
    rendererRecoveryPending = false;
    if (rendererRecovery.allow(SystemClock.elapsedRealtime())) recreate();
    else startupFailed("网页组件连续中断，已暂停自动恢复；请点重新打开，前台计时不受影响");
  };
  /**
   * musicQueue is the current playlist. queueKey is its JSON text, which syncMusic compares to
   * spot a changed playlist; setting it to "" forces a reload.
   */
  private JSONArray musicQueue = new JSONArray();
  private String queueKey = "";
  /**
   * Index into musicQueue of the shuffle's current id, or 0 when that id is not found.
   */
  private int musicIndex = 0;
  private final MusicShuffle musicShuffle = new MusicShuffle();
  /**
   * A second player that prepares the next track asynchronously at zero volume. stagedTrack holds
   * its "cache:<id>" key, stagedReady is set by its prepared callback, and stagedTimeout fails it
   * after 12 seconds.
   */
  private MediaPlayer stagedMusic;
  private String stagedTrack = "";
  private boolean stagedReady = false;
  private Runnable stagedTimeout;
  /**
   * Key of the last track that failed to stage; prepareNextMusic skips it until a playlist change
   * clears the value.
   */
  private String preloadFailure = "";
  private final MusicCrossfade crossfade = new MusicCrossfade();
  /**
   * currentTrack is the "cache:<id>" key of the loaded player, or "" when there is none.
   */
  private String currentTrack = "", currentProject = "";
  /**
   * Volatile because observeRoom writes it on the network thread while the UI thread reads it.
   */
  private volatile boolean guestMusicDisabled = false;
  /**
   * Whether playback is wanted. It is cleared by permanent focus loss, player errors, stage
   * failures and renderer death; onPause leaves it set, so onResume can resume playback.
   */
  private boolean playWanted = false;
  private SerenaSpeech speech;
  private final MusicDynamics dynamics = new MusicDynamics();
  /**
   * Set by the page's music.duck command.
   */
  private boolean plannedDuck = false;
  /**
   * Ensures that at most one mixPulse is queued at a time.
   */
  private boolean mixScheduled = false;
  /**
   * 1 normally, and 0.15 while another app holds transient focus that allows ducking.
   */
  private float focusGain = 1;
  /**
   * Re-runs updateVolume, which queues this again while any ramp is still moving, giving volume
   * steps about 30 ms apart.
   */
  private final Runnable mixPulse = () -> {
    mixScheduled = false;
    if (!destroyed) updateVolume();
  };
  /**
   * volume is the user level from 0 to 1. musicEnvelope is the current envelope gain and
   * envelopeTarget is where its ramp is heading. Incrementing envelopeGeneration abandons any ramp
   * in progress.
   */
  private float volume = 0.35f, musicEnvelope = 1, envelopeTarget = 1;
  private int envelopeGeneration = 0;
  /**
   * Tracks whether audio focus is currently held; syncMusic requests it only when it is not.
   */
  private boolean focusHeld = false;
  /**
   * Reposts itself every second until destroyed; onDestroy also removes it with every other queued
   * callback.
   */
  private final Runnable screenPulse = new Runnable() {
    @Override public void run() {
      if (destroyed) return;
      applyScreenPolicy();
      if (foreground) {
        prepareNextMusic();
        emitMusic();
      }
      ui.postDelayed(this, 1000);
    }
  };
  /**
   * Stays null if construction throws, so every use checks for null first.
   */
  private TabletUpdater updater;

  /**
   * Order matters here: preferences load first because the hosts and settings read them. The
   * WebView is built inside a try, so a broken WebView shows the failure screen instead of
   * crashing. configureWindow runs before startupFailed, so the overlay exists to show the error.
   */
  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    // The screen starts kept on; applyScreenPolicy may clear the flag later.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(0xff171916);
    getWindow().setNavigationBarColor(0xff171916);
    prefs = getSharedPreferences("room", MODE_PRIVATE);
    VoiceSchedule.restore(prefs);
    // The null check covers a changed callback that arrives before the constructor returns and
    // kiosk is assigned.
    kiosk = new KioskPolicy(this, new KioskPolicy.Host() {
      @Override public void changed() {
        if (kiosk != null) { JSONObject data = kiosk.info(); try { data.put("type", "kiosk"); } catch (Exception ignored) {} emit(data); }
      }
      @Override public void error(String message) { Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show(); }
    });
    // base() re-validates the stored base on every call, so a bad value throws instead of being
    // used. Cache events and readiness are moved onto the UI thread before syncMusic runs; ready()
    // first clears queueKey so the refreshed playlist is reloaded.
    musicCache = new MusicCache(this, new MusicCache.Host() {
      @Override public String base() throws Exception { return validateBase(prefs.getString("base", "")); }
      @Override public String token() { return prefs.getString("token", ""); }
      @Override public void event(JSONObject data) { emit(data); ui.post(() -> { if (!destroyed && musicCache != null) syncMusic(currentProject, playWanted); }); }
      @Override public void ready() { ui.post(() -> { if (!destroyed) { queueKey = ""; syncMusic(currentProject, playWanted); } }); }
      @Override public void report(JSONObject status) throws Exception { http(base(), "/v1/music/status", status, token()); }
    });
    voiceWanted = prefs.getBoolean("voiceEnabled", true);
    IntentFilter voiceFilter = new IntentFilter("cn.melroren.roomassistant.VOICE_EVENT");
    // From API 33 a runtime receiver must declare whether it is exported. Both branches require
    // senders to hold the internal permission and deliver on the ui handler.
    if (Build.VERSION.SDK_INT >= 33)
      registerReceiver(voiceReceiver, voiceFilter, "cn.melroren.roomassistant.INTERNAL_VOICE", ui, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(voiceReceiver, voiceFilter, "cn.melroren.roomassistant.INTERNAL_VOICE", ui);
    // A 20-minute idle timeout is used when none has been saved.
    screenPolicy.configure(prefs.getInt("idleScreenMinutes", 20), SystemClock.elapsedRealtime());
    ui.post(screenPulse);
    volume = prefs.getFloat("volume", 0.35f);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // The listener runs on the ui handler. A focus gain restores full gain and resumes if playback
    // is wanted. A duck-allowed loss drops focusGain to 0.15. Any other change pauses and drops
    // the staged track, but only a permanent loss clears playWanted and tells the page, so a
    // transient loss can resume on regain.
    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
             .setAudioAttributes(new AudioAttributes.Builder()
               .setUsage(AudioAttributes.USAGE_MEDIA).build())
             .setOnAudioFocusChangeListener(change -> {
               if (destroyed || rendererInvalid) return;
               if (change == AudioManager.AUDIOFOCUS_GAIN) {
                 focusHeld = true;
                 focusGain = 1;
                 if (playWanted && foreground && music != null) {
                   // The volume is applied before start so the player does not begin at a stale
                   // level.
                   updateVolume(); music.start();
                 }
               } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                 focusGain = 0.15f;
                 updateVolume();
               } else {
                 focusHeld = false;
                 cancelStagedMusic();
                 crossfade.stop();
                 if (music != null && music.isPlaying()) music.pause();
                 if (change == AudioManager.AUDIOFOCUS_LOSS) {
                   playWanted = false;
                   emit(obj("type", "music", "paused", true, "error", "音频已由其他应用接管，可点击继续音乐"));
                 }
               }
             }, ui)
             .build();
    try {
      web = new WebView(this);
      web.setBackgroundColor(0xff171916);
      web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
      // Script and DOM storage are enabled for the page. It gets no HTTP cache, no file or content
      // access and no mixed content, and media needs a user gesture.
      web.getSettings().setJavaScriptEnabled(true);
      web.getSettings().setDomStorageEnabled(true);
      web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      web.getSettings().setAllowFileAccess(false);
      web.getSettings().setAllowContentAccess(false);
      web.getSettings().setMediaPlaybackRequiresUserGesture(true);
      web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      // Exposes Bridge to page script under the name AndroidHost.
      web.addJavascriptInterface(new Bridge(), "AndroidHost");
      web.setWebChromeClient(new WebChromeClient() {
        @Override public boolean onConsoleMessage(ConsoleMessage message) {
          // Until the page reports ready, any console error counts as a startup failure. Returning
          // true suppresses the default console logging.
          if (!pageReady && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
            startupFailed("页面脚本：" + message.message());
          return true;
        }
      });
      web.setWebViewClient(new WebViewClient() {
        @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
          // Only failures of the main document count; failed subresources are ignored here.
          if (r.isForMainFrame()) startupFailed("页面加载失败（" + e.getErrorCode() + "）");
        }
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
          // Returning true tells WebView the app has handled the death, so the process is not
          // killed. Deaths reported for an older WebView are ignored.
          if (destroyed || v != web) return true;
          rendererInvalid = true;
          rendererRecoveryPending = true;
          pageReady = false;
          playWanted = false;
          // Abandons any envelope ramp still running.
          envelopeGeneration++;
          ui.removeCallbacks(startupTimeout);
          cancelStagedMusic(); crossfade.stop();
          if (music != null) try { music.pause(); } catch (Exception ignored) {}
          if (speech != null) speech.cancel(MainActivity.this);
          String reason = detail.didCrash() ? "网页组件发生崩溃" : "网页组件被系统终止";
          // The stored reason, with timestamp, renderer priority and foreground state, survives
          // recreate() and appears in startupDiagnostics.
          prefs.edit().putString("rendererExit", DateFormat.format("yyyy-MM-dd HH:mm:ss",
            System.currentTimeMillis()) + " · " + reason + " · 优先级 " +
            detail.rendererPriorityAtExit() + " · " + (foreground ? "前台" : "后台")).apply();
          // web is nulled before the view is destroyed so that queued emit and reply tasks skip
          // it.
          web = null;
          if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
          v.destroy();
          startupFailed(reason + "；前台计时记录保留");
          scheduleRendererRecovery();
          return true;
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
          // Returning true cancels the navigation, so the frame can only ever show the one index
          // page.
          return !r.getUrl().toString().equals("https://tablet-host.example/tablet/index.html");
        }
        // Only the bundled page assets listed here are served; everything else is refused.
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
          // A null path and any scheme other than https or other host fail the check below and get
          // 403.
          Uri u = r.getUrl(); String p = u.getPath();
          if (!"https".equals(u.getScheme()) || !"tablet-host.example".equals(u.getHost())
            || p == null || !Arrays.asList("/tablet/index.html", "/tablet/bootstrap.js",
                                            "/tablet/app.compat.js", "/tablet/app.js",
                                            "/tablet/style.css", "/tablet/workspace.css", "/tablet/guest-registration.css", "/tablet/brand.svg", "/tablet/feedback-qr.png", "/tablet/room-music-cover.webp",
                                            "/tablet/domain.mjs", "/tablet/narration.mjs",
                                            "/tablet/audio-mix.mjs",
                                            "/tablet/narration-data.mjs",
                                            "/tablet/narration-plan.mjs",
                                            "/tablet/narration-guidance.mjs",
                                            "/tablet/narration-guidance-data.mjs",
                                            "/tablet/service-preferences.mjs",
                                            "/core/service-plan.mjs",
                                            "/core/service-guidance.mjs",
                                            "/tablet/update-view.mjs",
                                            "/tablet/player-panel.mjs",
                                            "/core/pairing.mjs",
                                            "/core/clock.mjs").contains(p))
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
              null, new ByteArrayInputStream(new byte[0]));
          try {
            // The type is chosen by extension. Anything not .html, .css, .svg, .png or .webp, such
            // as the .js and .mjs files, is served as text/javascript, which module scripts
            // require.
            String type = p.endsWith(".html") ? "text/html" :
              p.endsWith(".css") ? "text/css" : p.endsWith(".svg") ? "image/svg+xml" :
              p.endsWith(".png") ? "image/png" : p.endsWith(".webp") ? "image/webp" :
              "text/javascript";
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            // The policy allows only same-origin scripts and sets connect-src to 'none', so the
            // page cannot make network requests itself; all host traffic goes through the bridge.
            headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; connect-src 'none'; object-src 'none'; base-uri 'none'; frame-src 'none'");
            return new WebResourceResponse(
              type, "UTF-8", 200, "OK", headers,
              getAssets().open(p.substring(1)));
          } catch (Exception e) {
            // An allow-listed path whose asset cannot be opened gets an empty 404.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", null,
              new ByteArrayInputStream(new byte[0]));
          }
        }
      });
    } catch (Exception e) {
      // Only the exception's simple class name is kept for the failure text; a partly built
      // WebView is destroyed.
      webFailure = "网页组件未能初始化：" + e.getClass().getSimpleName();
      if (web != null) web.destroy();
      web = null;
    }
    configureWindow();
    if (web != null) {
      // The page has 20 seconds to call startupReady before the timeout reports failure.
      ui.postDelayed(startupTimeout, 20000);
      web.loadUrl("https://tablet-host.example/tablet/index.html");
    } else startupFailed(webFailure);
    speech = SerenaSpeech.get(this);
    speech.narrationVolume(prefs.getFloat("narrationVolume", 0.35f));
    // active toggles speaking, which ducks the music through updateVolume. failed tells the page
    // that spoken prompts could not play.
    speech.attach(this, new SerenaSpeech.Listener() {
      @Override public void active(boolean active) { speaking = active; updateVolume(); }
      @Override public int leadMs() {
        // Asks for a 250 ms lead when music is audibly playing and 0 otherwise. Only the gain
        // product is compared with .225; volume just has to be above zero. E.g. envelope 1,
        // focusGain 1 and dynamics 0.5 give 0.5 > .225, so 250.
        return music != null && music.isPlaying() && volume > 0 &&
          musicEnvelope * focusGain * dynamics.gain(SystemClock.elapsedRealtime()) > .225f
          ? 250 : 0;
      }
      @Override public void failed() { emit(obj("type", "speech-error", "message", "提示语音暂时无法播放，请查看屏幕上的环节提示")); }
    });
    try {
      // Maintenance windows go through the kiosk policy. confirmIdle fetches host state on the
      // network executor, feeds it to the updater and only then posts idle. If the fetch fails,
      // the updater is marked disconnected and idle never runs.
      updater = new TabletUpdater(this, new TabletUpdater.Host() {
        @Override public void event(JSONObject data) { emit(data); }
      @Override public void external(Runnable ready, Runnable cancelled) {
          kiosk.requestUpdateMaintenance(ready, cancelled);
        }
      @Override public void restoreLock() { kiosk.cancelMaintenance(); }
        @Override public void confirmIdle(Runnable idle) {
          network.execute(() -> {
            try {
              // Reads the raw stored base; http validates it before connecting.
              JSONObject state = http(prefs.getString("base", ""), "/v1/state", null,
                prefs.getString("token", ""));
              updater.observe(state);
              ui.post(idle);
            } catch (Exception e) { updater.disconnected(); }
          });
        }
      });
      updater.foreground(true);
    } catch (Exception ignored) {
      // After this, the update commands answer that the component is unavailable.
      Log.w("RoomUpdater", "Updater initialization failed");
    }
  }

  /**
   * Builds an object from alternating key/value arguments, e.g. obj("ok", true, "n", 2) gives
   * {"ok":true,"n":2}. Keys must be Strings; an exception stops filling but keeps the pairs
   * already added.
   */
  private JSONObject obj(Object... kv) {
    JSONObject o = new JSONObject();
    try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); }
    catch (Exception ignored) {}
    return o;
  }

  /**
   * Can be called from any thread. The JSON text is pasted in as a JavaScript object literal, and
   * the guard skips pages that have not defined the hook. destroyed is checked both before posting
   * and when the post runs.
   */
  private void emit(final JSONObject data) {
    if (destroyed) return;
    ui.post(() -> {
      if (destroyed || web == null) return;
      web.evaluateJavascript("window.__nativeEvent && window.__nativeEvent(" + data + ")", null);
    });
  }

  private void reply(final String id, final JSONObject data, final Exception error) {
    // Success sends {ok:true,data}. A failure sends the message, with a generic one when it is
    // null, plus unauthorized when http reported status 401 and staffRequired for
    // StaffAccessRequired.
    final JSONObject r = error == null ? obj("ok", true, "data", data) :
      obj("ok", false, "error", error.getMessage() == null ? "操作失败" : error.getMessage(),
        "unauthorized", error instanceof HttpRetryException
          && ((HttpRetryException) error).responseCode() == 401,
        "staffRequired", error instanceof StaffAccessRequired);
    if (destroyed) return;
    ui.post(() -> {
      if (destroyed || web == null) return;
      web.evaluateJavascript("window.__nativeResult && window.__nativeResult(" +
        JSONObject.quote(id) + "," + r + ")", null);
    });
  }

  /**
   * Runs on the network executor and refuses while already paired. The QR JSON must match exactly:
   * version 1, a 32-hex hostId, a 6-digit code, roomId room-1 to room-5, and 1 to 6 addresses.
   * Each address is tried in order, and unreachable hosts and hosts whose /health does not echo
   * the hostId and product are skipped. The first matching host is the one paired with.
   */
  private JSONObject pairQr(JSONObject qr) throws Exception {
    if (prefs.contains("token")) throw new Exception("请先解除当前配对");
    if (!"melroren-room-pair".equals(qr.optString("type")) || qr.optInt("v") != 1 ||
        !qr.optString("hostId").matches("[a-f0-9]{32}") ||
        !qr.optString("code").matches("[0-9]{6}") ||
        !qr.optString("roomId").matches("room-[1-5]"))
      throw new Exception("请扫描房间助手的配对二维码");
    JSONArray listed = qr.getJSONArray("addresses");
    if (listed.length() < 1 || listed.length() > 6)
      throw new Exception("配对地址无效");
    String[] addresses = new String[listed.length()];
    for (int i = 0; i < addresses.length; i++) {
      addresses[i] = validateBase(listed.getString(i));
      // validateBase accepts 127.x, so pairing by QR excludes loopback separately.
      if (new URL(addresses[i]).getHost().startsWith("127."))
        throw new Exception("二维码必须使用店内网络地址");
    }
    for (String base : addresses) {
      JSONObject hello;
      try { hello = http(base, "/health", null, ""); }
      catch (Exception ignored) { continue; }
      if (!qr.getString("hostId").equals(hello.optString("pairingId")) ||
          !"夜绒房间助手".equals(hello.optString("product"))) continue;
      // The pair request is unauthenticated; it sends an empty token.
      JSONObject paired = http(base, "/v1/pair", obj("code", qr.getString("code"),
        "name", qr.optString("name", "房间平板"), "hostId", qr.getString("hostId"),
        "roomId", qr.getString("roomId")), "");
      String token = paired.getString("token");
      // The host must return a 64-hex token and echo the same roomId, or nothing is saved.
      if (!token.matches("[a-f0-9]{64}") ||
          !qr.getString("roomId").equals(paired.optString("roomId")))
        throw new Exception("主机返回的配对资料不符");
      // commit() is synchronous, so a failed save is reported before the page is told it is
      // paired.
      if (!prefs.edit().putString("base", base).putString("token", token)
          .putString("name", qr.optString("name", "房间平板")).commit())
        throw new Exception("平板无法保存配对，请重新生成二维码后重试");
      // The connection service is started from the UI thread.
      ui.post(() -> RoomConnectionService.start(MainActivity.this));
      return obj("paired", true);
    }
    throw new Exception("未能连接前台。请确认前台和平板在同一店内网络、连接服务已开启，再刷新二维码重试");
  }

  static String validateBase(String raw) throws Exception {
    URL parsed = new URL(raw.trim()); String host = parsed.getHost();
    if (!parsed.getProtocol().equals("http") ||
        !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") ||
        parsed.getUserInfo() != null || parsed.getQuery() != null ||
        parsed.getRef() != null ||
        (!parsed.getPath().isEmpty() && !parsed.getPath().equals("/")))
      throw new Exception("请输入店内主机的HTTP局域网IP地址和端口");
    // The regex already limits each octet to three digits, so parseInt cannot overflow before the
    // 255 check.
    String[] octet = host.split("\\.");
    for (String value : octet) if (Integer.parseInt(value) > 255)
      throw new Exception("IP地址无效");
    int first = Integer.parseInt(octet[0]), second = Integer.parseInt(octet[1]);
    if (first != 10 && (first != 192 || second != 168) &&
        (first != 172 || second < 16 || second > 31) && first != 127)
      throw new Exception("仅支持店内局域网或本机地址");
    // getPort() is -1 when the URL has no explicit port, so the default applies then. Ports below
    // 1024 are refused.
    int port = parsed.getPort() == -1 ? 17780 : parsed.getPort();
    if (port < 1024 || port > 65535) throw new Exception("主机端口无效");
    return "http://" + host + ":" + port;
  }

  /**
   * Blocking call for the network executor. The base is re-validated on every call and redirects
   * are not followed, so a response cannot move the request to another host. Connecting times out
   * after 3.5 s and reading after 5.5 s.
   */
  private JSONObject http(String baseUrl, String path, JSONObject body, String token) throws Exception {
    if (baseUrl.isEmpty()) throw new Exception("请先配对前台主机");
    baseUrl = validateBase(baseUrl);
    HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(3500); c.setReadTimeout(5500);
    c.setRequestProperty("Accept", "application/json");
    // Auth and feature headers are sent only on authenticated requests; pairing and /health go
    // without them.
    if (!token.isEmpty()) {
      c.setRequestProperty("Authorization", "Bearer " + token);
      c.setRequestProperty("X-Spa-Timing", "2");
      c.setRequestProperty("X-Service-Guidance", "1");
      c.setRequestProperty("X-Staff-Access", "1");
    }
    if (!token.isEmpty() && path.startsWith("/v1/state")) {
      // Registering a null receiver just returns the last sticky battery intent without
      // registering anything.
      Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (battery != null) {
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // A reading is sent only when all three extras are valid. Level 37 on scale 50 sends "74";
        // plugged 0 means running on battery.
        if (level >= 0 && scale > 0 && level <= scale && plugged >= 0) {
          c.setRequestProperty("X-Tablet-Battery-Level",
            String.valueOf(Math.round(level * 100f / scale)));
          c.setRequestProperty("X-Tablet-Plugged", plugged == 0 ? "0" : "1");
        }
      }
    }
    try {
      if (body != null) {
        // With a body the request is a POST of UTF-8 JSON; otherwise the connection's default GET
        // is used.
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream o = c.getOutputStream()) {
          o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = c.getResponseCode();
      // 204 carries no body and becomes {"unchanged":true}.
      if (status == 204) return obj("unchanged", true);
      // Error statuses are read from the error stream so the host's JSON error can be reported.
      InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
      if (is == null) throw new Exception("主机没有返回数据"); ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192]; int n;
      try (InputStream s = is) {
        while ((n = s.read(buf)) != -1) {
          out.write(buf, 0, n);
          // Reading stops with an error once more than 5,000,000 bytes have arrived.
          if (out.size() > 5000000) throw new Exception("返回数据过大");
        }
      }
      JSONObject result = new JSONObject(out.toString("UTF-8"));
      // Any status other than 200 throws, including other 2xx codes. A staffRequired flag maps to
      // StaffAccessRequired; otherwise HttpRetryException carries the status, which reply checks
      // for 401.
      if (status != 200) {
        if (result.optBoolean("staffRequired")) throw new StaffAccessRequired(result.optString("error", "请重新验证员工身份"));
        throw new HttpRetryException(result.optString("error", "主机连接失败"), status);
      }
      return result;
    } finally { c.disconnect(); }
  }

  /**
   * Returns "" while unpaired, otherwise the Base64 SHA-256 digest of the token, a value that
   * changes with every pairing without exposing the token.
   */
  private String pairingScope() throws Exception {
    if (!prefs.contains("token")) return "";
    return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
      .digest(prefs.getString("token", "").getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  /**
   * Music is reported as available only with a project, no guest opt-out and a non-empty queue.
   */
  private void musicVoiceContext() {
    VoiceService.command(this, "music.context",
      obj("musicAvailable", !currentProject.isEmpty() && !guestMusicDisabled && musicQueue.length() > 0,
        "visible", foreground));
  }

  private void stepMusic(int direction) {
    // Stepping needs at least two tracks. If the shuffle's current id does not change, e.g. on
    // previous with no history, nothing is reloaded.
    if (musicQueue.length() < 2) return;
    String before = musicShuffle.current();
    if (direction < 0) musicShuffle.previous(); else musicShuffle.next();
    if (before.equals(musicShuffle.current())) return;
    selectShuffleTrack();
    syncMusic(currentProject, playWanted);
  }

  /**
   * Linear search for the shuffle's current id; falls back to index 0 when it is not in the queue.
   */
  private void selectShuffleTrack() {
    musicIndex = 0;
    for (int i = 0; i < musicQueue.length(); i++) if (
      musicShuffle.current().equals(musicQueue.optJSONObject(i).optString("id"))) {
      musicIndex = i; break;
    }
  }

  private JSONObject musicDetails() {
    JSONObject active = musicQueue.optJSONObject(musicIndex);
    // index is 1-based and 0 when nothing is active. mode is "shuffle" for more than one track and
    // "repeat-one" otherwise, which matches setLooping below.
    return obj("type", "music", "projectId", currentProject,
      "title", active == null ? "等待同步SPA轻音乐" : active.optString("name"),
      "index", active == null ? 0 : musicIndex + 1, "count", musicQueue.length(),
      "source", active == null ? "waiting" : "library",
      "playlist", "SPA轻音乐", "mode", musicQueue.length() > 1
        ? "shuffle" : "repeat-one",
      "canPrevious", musicShuffle.canPrevious());
  }

  private void syncMusic(String projectId, boolean play) {
    // Uses a 5000 ms fade when starting or changing and 250 ms when stopping.
    syncMusic(projectId, play, play ? 5000 : 250);
  }

  /**
   * The central music step: it refreshes the playlist, informs voice and dynamics, then stops, or
   * loads and starts the active track. On the enhanced path it stages the track and returns early
   * until the stage is prepared; the prepared callback calls back in here to swap players and
   * crossfade.
   */
  private void syncMusic(String projectId, boolean play, int changeFadeMillis) {
    if (destroyed || rendererInvalid) return;
    // A guest opt-out always overrides the request to play.
    playWanted = play && !guestMusicDisabled;
    currentProject = projectId;
    JSONArray nextQueue = musicCache == null ? new JSONArray() : musicCache.playlist(projectId);
    // The key is the whole playlist's JSON text, so any change in order or fields counts as a new
    // playlist.
    String nextKey = nextQueue.toString();
    if (!nextKey.equals(queueKey)) {
      musicQueue = nextQueue; queueKey = nextKey; preloadFailure = "";
      List<String> ids = new ArrayList<>();
      for (int i = 0; i < nextQueue.length(); i++) ids.add(nextQueue.optJSONObject(i).optString("id"));
      // The shuffle is seeded with the last played id from preferences.
      musicShuffle.update(ids, prefs.getString("lastLibraryTrack", ""));
      selectShuffleTrack();
    }
    JSONObject active = musicQueue.optJSONObject(musicIndex);
    boolean shouldPlay = playWanted && active != null;
    musicVoiceContext();
    dynamics.playback(shouldPlay && !projectId.isEmpty() && foreground,
      SystemClock.elapsedRealtime(), !shouldPlay && (!enhancedMusic() || active == null || !foreground)
        ? 0 : changeFadeMillis);
    String activeTrack = active == null ? "" : "cache:" + active.optString("id");
    if (projectId.isEmpty() || !shouldPlay || !foreground) {
      // The generation bump abandons any envelope ramp, and updateVolume lets dynamics fade the
      // player to its pause.
      cancelStagedMusic(); envelopeGeneration++; updateVolume(); emit(musicDetails());
      return;
    }
    // Restarts a ramp toward the target if a previous one was abandoned part way.
    if (musicEnvelope != envelopeTarget) setMusicEnvelope(envelopeTarget);
    try {
      if (music == null || !activeTrack.equals(currentTrack)) {
        if (enhancedMusic()) {
          stageMusic(active, activeTrack);
          // Not prepared yet; the staged player's prepared listener re-enters syncMusic.
          if (!stagedReady) return;
          MediaPlayer outgoing = music; music = stagedMusic;
          stagedMusic = null; stagedReady = false; stagedTrack = "";
          // Dissolve only when the old player is audibly playing and focus is still held;
          // otherwise the old player is released at once.
          boolean dissolve = outgoing != null && outgoing.isPlaying() && playWanted
            && foreground && focusHeld;
          if (outgoing != null) outgoing.setOnCompletionListener(null);
          if (!dissolve && outgoing != null) outgoing.release();
          // Fade length: a dissolve uses the old track's remaining time clamped to 150–2000 ms,
          // e.g. 900 ms left gives 900 and 10 s gives 2000. A first track uses changeFadeMillis,
          // and replacing a paused player uses 2000.
          crossfade.begin(dissolve ? outgoing : null, SystemClock.elapsedRealtime(),
            dissolve ? Math.max(150, Math.min(2000, outgoing.getDuration() - outgoing.getCurrentPosition()))
              : outgoing == null ? changeFadeMillis : 2000L);
        } else {
          // Plain path: it prepares synchronously with no staging, crossfade or preload.
          cancelStagedMusic(); crossfade.stop();
          if (music != null) music.release();
          music = new MediaPlayer();
          music.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
          music.setDataSource(active.getString("path"));
          music.prepare();
        }
        currentTrack = activeTrack;
      }
      // On completion the shuffle moves past the finished id ("cache:" prefix stripped) and syncs
      // again. Stale players and unwanted or background playback are ignored.
      music.setOnCompletionListener(player -> {
        if (player != music || destroyed || rendererInvalid || !playWanted || !foreground) return;
        musicShuffle.completed(currentTrack.startsWith("cache:") ? currentTrack.substring(6) : "");
        selectShuffleTrack();
        syncMusic(currentProject, playWanted);
      });
      // Returning true marks the error handled, so MediaPlayer does not also call the completion
      // listener.
      music.setOnErrorListener((player, what, extra) -> {
        if (player != music) return true;
        cancelStagedMusic(); crossfade.stop();
        playWanted = false;
        emit(obj("type", "music", "paused", true, "error", "音乐无法播放，请在前台检查文件编码"));
        return true;
      });
      emit(musicDetails()); updateVolume();
      // Focus is requested only when not held and then kept until the listener reports a loss.
      if (!focusHeld) focusHeld = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      // A single track loops; with several, the completion listener advances.
      music.setLooping(musicQueue.length() < 2);
      if (focusHeld) {
        music.start();
        // The preference is written only when the id changes, which avoids a write on every sync.
        if (active != null && !active.optString("id").equals(prefs.getString("lastLibraryTrack", "")))
          prefs.edit().putString("lastLibraryTrack", active.optString("id")).apply();
      }
      else emit(obj("type", "music", "error", "暂时无法取得音频播放权限"));
    } catch (Exception e) {
      // Any failure releases the player and clears currentTrack, so the next sync loads from
      // scratch.
      cancelStagedMusic(); crossfade.stop();
      if (music != null) { music.release(); music = null; }
      currentTrack = ""; playWanted = false;
      emit(obj("type", "music", "paused", true, "error", "SPA音乐加载失败，请在前台检查曲目后重新同步"));
    }
  }

  /**
   * Ramps linearly to the clamped gain (NaN becomes 1) over 240 ms in steps about 30 ms apart.
   * E.g. from 1 to 0.4, at 120 ms p is 0.5 and the envelope is 0.7.
   */
  private void setMusicEnvelope(float gain) {
    final float start = musicEnvelope;
    final float target = Float.isNaN(gain) ? 1 : Math.max(0, Math.min(1, gain));
    envelopeTarget = target; final int generation = ++envelopeGeneration;
    final long began = SystemClock.elapsedRealtime();
    // A rise while playback is unwanted only records the target; syncMusic ramps to it when
    // playback starts again.
    if (!playWanted && target > start) return;
    ui.post(new Runnable() {
      @Override public void run() {
        // A newer ramp or a stop bumps the generation, which ends this one.
        if (destroyed || generation != envelopeGeneration) return;
        float p = Math.min(1, (SystemClock.elapsedRealtime() - began) / 240f);
        musicEnvelope = start + (target - start) * p;
        updateVolume();
        if (p < 1) ui.postDelayed(this, 30);
      }
    });
  }

  /**
   * The level is volume × envelope × focusGain × dynamics gain, e.g. 0.35 × 1 × 0.15 × 1 ≈ 0.053
   * while another app ducks us. The player pauses once dynamics reports that its fade-out is done.
   */
  private void updateVolume() {
    long now = SystemClock.elapsedRealtime();
    boolean focused = now < voiceFocusUntil;
    dynamics.ducking(plannedDuck, speaking, voiceArmed, focused, now);
    if (music != null) {
      float level = volume * musicEnvelope * focusGain * dynamics.gain(now);
      crossfade.apply(music, level, now);
      if (dynamics.shouldPause(now)) {
        crossfade.stop(); if (music.isPlaying()) music.pause();
      }
    }
    // Keeps the 30 ms pulse going while a voice-focus hold, a dynamics ramp or a crossfade is
    // still in progress.
    if ((focused || dynamics.moving(now) || crossfade.moving(now)) && !mixScheduled && !destroyed) {
      mixScheduled = true; ui.postDelayed(mixPulse, 30);
    }
  }

  private boolean enhancedMusic() {
    // False only for project ids "p7" and "p8", which use the plain player path: no staging,
    // crossfade or next-track preload, and an unfaded stop.
    return !"p7".equals(currentProject) && !"p8".equals(currentProject);
  }

  /**
   * Idempotent. The field is nulled before release so that callbacks comparing against stagedMusic
   * treat the old player as stale.
   */
  private void cancelStagedMusic() {
    if (stagedTimeout != null) { ui.removeCallbacks(stagedTimeout); stagedTimeout = null; }
    if (stagedMusic != null) { MediaPlayer player = stagedMusic; stagedMusic = null; player.release(); }
    stagedTrack = ""; stagedReady = false;
  }

  private void stageMusic(final JSONObject item, final String track) throws Exception {
    // Does nothing while the same track is already staging or staged.
    if (track.equals(stagedTrack)) return;
    cancelStagedMusic();
    final MediaPlayer stage = new MediaPlayer();
    stagedMusic = stage; stagedTrack = track;
    try {
      stage.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      stage.setVolume(0, 0);
      stage.setDataSource(item.getString("path"));
      // Only the still-current stage counts. Once prepared it resyncs if playback is wanted and
      // visible, which performs the swap.
      stage.setOnPreparedListener(player -> {
        if (player != stagedMusic) return;
        if (stagedTimeout != null) { ui.removeCallbacks(stagedTimeout); stagedTimeout = null; }
        stagedReady = true;
        if (!destroyed && !rendererInvalid && foreground && playWanted)
          syncMusic(currentProject, playWanted);
      });
      stage.setOnErrorListener((player, what, extra) -> {
        failStagedMusic(stage, track);
        return true;
      });
      // If preparation neither finishes nor errors within 12 seconds, it is treated as a failure.
      stagedTimeout = () -> failStagedMusic(stage, track);
      ui.postDelayed(stagedTimeout, 12000L);
      stage.prepareAsync();
    } catch (Exception failure) {
      // Synchronous setup errors are recorded so preloading skips the track, then rethrown into
      // syncMusic's catch.
      preloadFailure = track; cancelStagedMusic(); throw failure;
    }
  }

  /**
   * Ignores stale players. A failed preload of the next track only records preloadFailure. If the
   * failed track is the one syncMusic is waiting to start, playback stops with a 250 ms fade and
   * the page is told.
   */
  private void failStagedMusic(MediaPlayer player, String track) {
    if (player != stagedMusic) return;
    preloadFailure = track; cancelStagedMusic();
    JSONObject current = musicQueue.optJSONObject(musicIndex);
    if (current == null || !track.equals("cache:" + current.optString("id"))) return;
    playWanted = false; crossfade.stop();
    dynamics.playback(false, SystemClock.elapsedRealtime(), 250);
    updateVolume();
    emit(obj("type", "music", "paused", true, "error", "音乐加载失败，请在前台检查文件编码"));
  }

  /**
   * Called every second. When the current track has at most 8 s left it stages the shuffle's next
   * track. Once that is ready with 2 s or less left, it advances early so the dissolve covers the
   * tail, e.g. 1.8 s left gives an 1800 ms crossfade.
   */
  private void prepareNextMusic() {
    if (!enhancedMusic() || !playWanted || !focusHeld || music == null
      || musicQueue.length() < 2 || crossfade.moving(SystemClock.elapsedRealtime())) return;
    try {
      JSONObject current = musicQueue.optJSONObject(musicIndex);
      if (current == null || !currentTrack.equals("cache:" + current.optString("id"))
        || !music.isPlaying()) return;
      int remaining = music.getDuration() - music.getCurrentPosition();
      if (remaining <= 0 || remaining > 8000) return;
      String nextId = musicShuffle.peekNext(); String track = "cache:" + nextId;
      // Skips a track that already failed to stage in this playlist.
      if (track.equals(preloadFailure)) return;
      for (int i = 0; i < musicQueue.length(); i++) {
        JSONObject candidate = musicQueue.optJSONObject(i);
        if (nextId.equals(candidate.optString("id"))) {
          stageMusic(candidate, track);
          if (stagedReady && remaining <= 2000) stepMusic(1);
          break;
        }
      }
    } catch (Exception ignored) {
      Log.w("RoomMusic", "Next track preparation failed");
    }
  }

  /**
   * Sends progress once a second from the pulse, with volume as a percentage; player state
   * exceptions are ignored.
   */
  private void emitMusic() {
    if (music == null) return;
    try {
      emit(obj("type", "music-progress", "position", music.getCurrentPosition(),
        "duration", music.getDuration(), "playing", music.isPlaying(), "volume", Math.round(volume * 100)));
    } catch (Exception ignored) {}
  }

  private void say(String text) {
    if (foreground && !destroyed && !rendererInvalid && speech != null) speech.say(this, text);
  }

  private void ensureVoice(boolean explicit) {
    // Requires the foreground, a stored pairing and either the voice setting or an explicit
    // request.
    if (!foreground || !prefs.contains("token") || !(voiceWanted || explicit)) return;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // Automatic calls ask for the microphone only once ever (micPrompted); explicit requests ask
      // each time unless a dialog is already open. The answer arrives with request code 90.
      if (!permissionPending && (explicit || !prefs.getBoolean("micPrompted", false))) {
        permissionPending = true; prefs.edit().putBoolean("micPrompted", true).apply();
        requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 90);
      }
      return;
    }
    startVoice();
  }

  private void startVoice() {
    if (!foreground || (!voiceWanted && !pendingListen)) return;
    try {
      // Sends "listen" for a pending listen request, otherwise "enable", along with whether music
      // can be controlled.
      VoiceService.command(this, pendingListen ? "listen" : "enable", obj(
        "visible", true, "musicAvailable", !currentProject.isEmpty()
          && !guestMusicDisabled && musicQueue.length() > 0));
      pendingListen = false;
      VoiceService.command(this, "ui", obj("visible", true));
      // On API 33+ the notification permission is asked once, tracked by notificationPrompted.
      if (Build.VERSION.SDK_INT >= 33 &&
          !prefs.getBoolean("notificationPrompted", false) &&
          checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
        prefs.edit().putBoolean("notificationPrompted", true).apply();
        requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 93);
      }
    } catch (Exception startError) { voiceState = "error";
      emit(obj("type", "voice", "status", "error", "message", "语音后台服务未启动，请在设置中重新开启"));
    }
  }

  /**
   * Builds the text shown on failure and returned by startupInfo: app version, Android release and
   * API level, device maker and model, the WebView package and the last renderer exit. Lookups
   * that fail leave their defaults.
   */
  private String startupDiagnostics() {
    String app = "", webView = "未检测到可用的 WebView";
    try { app = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
    try { PackageInfo info = WebView.getCurrentWebViewPackage(); if (info != null)
      webView = info.packageName + " " + info.versionName; } catch (Exception ignored) {}
    String exit = prefs.getString("rendererExit", "");
    return "助手 " + app + " · Android " + Build.VERSION.RELEASE + "（API " +
      Build.VERSION.SDK_INT + "）\n" + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
      webView + (exit.isEmpty() ? "" : "\n最近页面中断：" + exit);
  }

  /**
   * Called after a crash and from onResume, so a crash in the background waits until the activity
   * is visible. Removing first leaves at most one retry queued.
   */
  private void scheduleRendererRecovery() {
    if (destroyed || !foreground || !rendererRecoveryPending) return;
    ui.removeCallbacks(rendererRetry);
    ui.postDelayed(rendererRetry, 1000);
    if (startupMessage != null) startupMessage.setText("页面中断，正在重新打开…");
  }

  private void startupFailed(String detail) {
    // Does nothing once the page is ready. If the overlay has not been built yet, only the text is
    // stored.
    if (destroyed || pageReady) return;
    webFailure = detail == null ? "页面加载失败" : detail.substring(0, Math.min(detail.length(), 240));
    if (startupView == null) return;
    startupView.setVisibility(View.VISIBLE);
    startupMessage.setText("界面暂时未能打开。请先重新打开；仍有问题时，将下方信息发给我们。");
    startupDetail.setText(startupDiagnostics() + "\n" + webFailure);
    startupRetry.setVisibility(View.VISIBLE);
  }

  /**
   * A FrameLayout stacks the WebView under a startup overlay, which stays visible until
   * startupReady hides it. Padding is 28 dp converted to pixels.
   */
  private void configureWindow() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xff171916);
    if (web != null) root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    startupView = new LinearLayout(this);
    startupView.setOrientation(LinearLayout.VERTICAL); startupView.setGravity(Gravity.CENTER_VERTICAL);
    startupView.setBackgroundColor(0xff171916);
    int pad = (int) (28 * getResources().getDisplayMetrics().density);
    startupView.setPadding(pad, pad, pad, pad);
    TextView title = new TextView(this); title.setText("示例 · 房间助手"); title.setTextSize(24);
    title.setTextColor(0xfff0e9db); startupView.addView(title);
    startupMessage = new TextView(this); startupMessage.setText("正在打开，请稍候…"); startupMessage.setTextSize(17);
    startupMessage.setTextColor(0xffd1ba8b); startupMessage.setPadding(0, pad / 2, 0, pad / 2);
    startupView.addView(startupMessage);
    startupDetail = new TextView(this); startupDetail.setTextSize(13);
    startupDetail.setTextColor(0xffc0c4b8); startupDetail.setTextIsSelectable(true);
    startupView.addView(startupDetail);
    startupRetry = new Button(this); startupRetry.setText("重新打开"); startupRetry.setVisibility(View.GONE);
    // Manual retry cancels any queued automatic recovery before recreating, so the two cannot both
    // run.
    startupRetry.setOnClickListener(v -> {
      rendererRecoveryPending = false;
      ui.removeCallbacks(rendererRetry); recreate(); });
    startupView.addView(startupRetry);
    Button exit = new Button(this); exit.setText("退出到桌面");
    // Exit goes through the kiosk policy rather than finishing the activity directly.
    exit.setOnClickListener(v -> kiosk.requestExit()); startupView.addView(exit);
    root.addView(startupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    immersive = new ImmersiveWindow(getWindow(), root);
    setContentView(root);
    hideSystemBars();
  }

  private void hideSystemBars() { if (immersive != null) immersive.enter(); }

  /**
   * Called on the network thread from state and command replies, so UI work is posted. Session
   * handling runs only when room has a "session" key; a null session counts as no session for the
   * idle policy.
   */
  private void observeRoom(JSONObject state) {
    if (destroyed || rendererInvalid) return;
    VoiceSchedule.observe(this, prefs, state);
    // A 204 reply, {"unchanged":true}, still reaches these observers before the room check
    // returns.
    if (musicCache != null) musicCache.observe(state);
    JSONObject room = state.optJSONObject("room");
    if (room == null || !room.has("session")) return;
    screenPolicy.observe(!room.isNull("session"), SystemClock.elapsedRealtime());
    JSONObject session = room.optJSONObject("session");
    guestMusicDisabled = session != null && session.optBoolean("musicDisabled");
    // A guest opt-out stops music at once, with a 0 ms fade.
    if (guestMusicDisabled) ui.post(() -> syncMusic(currentProject, false, 0));
    // Narration is cancelled whenever there is no session or its status is not "running".
    if (session == null || !"running".equals(session.optString("status"))) {
      ui.post(() -> {
        if (!destroyed && !rendererInvalid && speech != null) speech.cancelNarration();
      });
    }
    ui.post(() -> { if (!destroyed && !rendererInvalid) applyScreenPolicy(); });
  }

  private void applyScreenPolicy() {
    // Adds or clears the keep-screen-on flag from the policy's verdict at the current time.
    if (screenPolicy.keepAwake(SystemClock.elapsedRealtime())) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override public void onUserInteraction() {
    // Any touch restarts the idle countdown.
    super.onUserInteraction(); screenPolicy.touch(SystemClock.elapsedRealtime()); applyScreenPolicy();
  }
  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) hideSystemBars(); }
  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration); hideSystemBars();
    // Hides the bars again after the WebView's next queued pass, on top of the immediate call.
    if (web != null) web.post(() -> { if (!destroyed) hideSystemBars(); });
  }
  private void stopVoice() {
    VoiceService.command(this, "stop");
    // Clears local arming and any focus hold so music ducking ends right away, then tells the page
    // voice is off.
    voiceArmed = false; voiceFocusUntil = 0; voiceState = "off"; updateVolume();
    emit(obj("type", "voice", "status", "off"));
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(code, permissions, grants);
    // Only the microphone request, code 90, is handled. Denial drops any pending listen and tells
    // the page voice is off.
    if (code == 90) { permissionPending = false; if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) startVoice();
      else { pendingListen = false; emit(obj("type", "voice", "status", "off", "message", "可在设置里允许麦克风，或点选需求呼叫")); }
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The scan flag is cleared on every result. A successful scan sends a pair-scan event with
    // either the error or the scanned text; a cancelled scan sends nothing.
    if (request == 92) { scanning = false;
      if (result == RESULT_OK && data != null) {
        final JSONObject event;
        if (data.hasExtra("error")) event = obj("type", "pair-scan", "error", data.getStringExtra("error"));
        else if (data.hasExtra("text")) event = obj("type", "pair-scan", "text", data.getStringExtra("text"));
        else return;
        emit(event);
      }
    }
  }

  /**
   * Stops everything audible at once with a 0 ms fade and drops the staged track and any queued
   * renderer retry. playWanted is kept so onResume can restart music.
   */
  @Override protected void onPause() {
    super.onPause();
    if (kiosk != null) kiosk.onPause();
    foreground = false; ui.removeCallbacks(rendererRetry);
    voiceFocusUntil = 0; plannedDuck = false; cancelStagedMusic(); crossfade.stop();
    dynamics.playback(false, SystemClock.elapsedRealtime(), 0); updateVolume();
    if (updater != null) updater.foreground(false);
    VoiceService.command(this, "ui", obj("visible", false));
    if (music != null && music.isPlaying()) music.pause();
    if (speech != null) speech.cancel(this);
  }

  /**
   * Restarts voice without forcing the permission prompt, re-queues any pending renderer recovery
   * and resumes music for the current project.
   */
  @Override protected void onResume() {
    super.onResume();
    foreground = true;
    if (kiosk != null) kiosk.onResume();
    if (updater != null) updater.foreground(true);
    RoomConnectionService.start(this);
    ensureVoice(false);
    hideSystemBars();
    applyScreenPolicy(); scheduleRendererRecovery();
    if (!currentProject.isEmpty()) syncMusic(currentProject, playWanted);
  }

  @Override protected void onDestroy() {
    // Set first so queued tasks, callbacks and listeners all bail out from here on.
    destroyed = true;
    if (musicCache != null) musicCache.close();
    // Drops every queued runnable, including the pulses and any renderer retry.
    ui.removeCallbacksAndMessages(null);
    if (updater != null) updater.close();
    if (kiosk != null) kiosk.close();
    unregisterReceiver(voiceReceiver);
    VoiceService.command(this, "ui", obj("visible", false));
    cancelStagedMusic(); crossfade.stop();
    if (music != null) music.release();
    if (speech != null) speech.detach(this);
    if (audioManager != null && focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
    // shutdownNow interrupts any request in progress and discards queued ones.
    network.shutdownNow();
    if (web != null) {
      web.removeJavascriptInterface("AndroidHost");
      web.destroy();
    }
    super.onDestroy();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Re-applies the kiosk state when relaunched while visible.
    if (foreground && kiosk != null) kiosk.onResume();
  }

  // Back closes the innermost open dialog in the page; otherwise (or if the page does not answer in time) exit is requested.
  @Override public void onBackPressed() {
    // Before the page is ready, back goes straight to exit. The handled flag makes sure only one
    // of the 1-second fallback and the script's answer acts.
    if (kiosk == null) return;
    if (web == null || !pageReady) { kiosk.requestExit(); return; }
    final boolean[] handled = new boolean[1];
    Runnable fallback = () -> {
      if (!destroyed && !handled[0]) { handled[0] = true; kiosk.requestExit(); }
    };
    ui.postDelayed(fallback, 1000);
    // Closes a nested open dialog first, otherwise the top-level one; the script returns "true"
    // only when it closed something.
    web.evaluateJavascript("(function(){var d=document.querySelector('dialog[open] dialog[open]')||document.querySelector('dialog[open]');if(!d)return false;d.close();return true;})()", result -> {
      if (destroyed || handled[0]) return;
      handled[0] = true; ui.removeCallbacks(fallback);
      if (!"true".equals(result)) kiosk.requestExit();
    });
  }

  /**
   * Methods run on a WebView background thread, so each one hands its work to the ui handler or
   * the network executor.
   */
  private class Bridge {
    @JavascriptInterface public String startupInfo() { return startupDiagnostics(); }
    @JavascriptInterface public void startupReady() {
      ui.post(() -> {
        if (destroyed || rendererInvalid) return;
        // Marks the page ready, which disables startupFailed, cancels the startup timeout and
        // hides the overlay.
        pageReady = true; ui.removeCallbacks(startupTimeout);
        if (startupView != null) startupView.setVisibility(View.GONE);
      });
    }
    @JavascriptInterface public void dispatch(final String id, final String command, final String payload) {
      // The id must be 1–10 digits, or the call is dropped without any reply. A payload that is
      // not a JSON object gets an error reply.
      if (destroyed || rendererInvalid || id == null || !id.matches("[0-9]{1,10}")) return;
      JSONObject parsed; try { parsed = new JSONObject(payload); } catch (Exception e) { reply(id, null, e); return; }
      final JSONObject p = parsed;
      // Local commands run on the UI thread; everything else goes to the network executor.
      if (!Arrays.asList("voice.start", "voice.stop", "voice.listen", "voice.disarm",
          "voice.cancelPending", "voice.clearPending", "voice.backgroundSettings",
          "screen.configure",
          "music.voice", "music.sync", "music.next", "music.previous", "music.seek",
          "music.info", "music.library", "music.select", "music.volume",
          "music.duck", "music.envelope", "speech.volume",
          "narration.play", "narration.stop", "narration.volume",
          "speak", "forget", "pair.scan", "update.check", "update.install",
          "update.info", "kiosk.info", "kiosk.exit").contains(command)) {
        // Only pair.qr, config, pair, state and command are handled here; any other unlisted
        // command gets an unavailable error.
        network.execute(() -> {
          if (destroyed || rendererInvalid) return;
          try {
            JSONObject data;
            switch (command) {
              case "pair.qr": data = pairQr(p); break;
              case "config":
                // A snapshot of pairing, voice, screen, volume, version and connection settings
                // for the page.
                data = obj("paired", prefs.contains("token"), "base", prefs.getString("base", ""),
                  "pairingScope", pairingScope(),
                  "name", prefs.getString("name", "房间平板"), "voiceEnabled", prefs.getBoolean("voiceEnabled", true),
                  "musicVoiceEnabled", prefs.getBoolean("musicVoiceEnabled", true), "voiceStatus", voiceState,
                  "voiceHoursOpen", VoiceHours.isOpen(System.currentTimeMillis()),
                  "voiceHoursLabel", VoiceHours.label(), "voiceOpening", VoiceHours.opening(),
                  "idleScreenMinutes", screenPolicy.minutes(),
                  "narrationVolume", Math.round(prefs.getFloat("narrationVolume", 0.35f) * 100),
                  "promptVolume", Math.round(prefs.getFloat("promptVolume", 0.55f) * 100),
                  "version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                  "voicePending", VoiceService.pending(prefs), "recognition", VoiceService.recognitionInfo(),
                  "connection", RoomConnectionService.info(MainActivity.this));
                // After config, voice is started on the UI thread if it should be running.
                ui.post(() -> ensureVoice(false));
                break;
              case "pair":
                // Manual pairing with a typed base and code. The token must be 64 hex characters
                // before it is stored.
                String pairedBase = validateBase(p.optString("base"));
                JSONObject paired = http(pairedBase, "/v1/pair", obj("code", p.optString("code"), "name", p.optString("name")), "");
                String token = paired.getString("token");
                if (!token.matches("[a-f0-9]{64}")) throw new Exception("主机返回的配对资料无效");
                prefs.edit().putString("base", pairedBase)
                 .putString("token", token).putString("name", p.optString("name")).commit();
                ui.post(() -> RoomConnectionService.start(MainActivity.this));
                data = obj("paired", true); break;
              // A revision is sent only once the updater has a snapshot, or when there is no
              // updater, so the first poll always fetches a full state; the host may answer 204.
              case "state": String query = p.has("revision") && (updater == null
                || updater.hasSnapshot()) ? "?revision=" + p.optLong("revision") : "";
                data = http(prefs.getString("base", ""), "/v1/state" + query, null, prefs.getString("token", ""));
                observeRoom(data);
                if (updater != null) updater.observe(data);
                break;
              case "command":
                // Host commands are refused while the updater is blocking them during an install.
                if (updater != null && updater.blocksCommands()) throw new Exception("正在安装更新，请稍候再操作");
                data = http(prefs.getString("base", ""), "/v1/command", p, prefs.getString("token", ""));
                // Replies that include a room are observed like state polls.
                if (data.has("room")) { observeRoom(data); if (updater != null) updater.observe(data); }
                break;
              default: throw new Exception("此功能不可用");
            }
            reply(id, data, null);
          } catch (Exception e) {
            // A failed state poll tells the updater that the host is unreachable.
            if (updater != null && command.equals("state")) updater.disconnected();
            reply(id, null, e);
          }
        });
        return;
      }
      // Commands that return data reply and return; all others fall through to a single empty
      // success reply after the switch.
      ui.post(() -> {
        if (destroyed || rendererInvalid) return;
        try {
          switch (command) {
          case "kiosk.info": reply(id, kiosk.info(), null); return;
          case "kiosk.exit": kiosk.requestExit(); break;
          case "pair.scan":
            if (prefs.contains("token")) throw new Exception("请先解除当前配对");
            // The flag is cleared in onActivityResult, or right away if the scan activity cannot
            // start.
            if (scanning) throw new Exception("扫码已打开"); scanning = true;
            try { startActivityForResult(new Intent(MainActivity.this, ScanActivity.class), 92); }
            catch (Exception e) { scanning = false; throw e; }
            break;
          case "update.check":
            if (updater == null) throw new Exception("更新组件未能启动，请重新打开助手后重试");
            updater.manualCheck(); break;
          case "update.install":
            if (updater == null) throw new Exception("更新组件未能启动，请重新打开助手后重试");
            updater.requestInstall(true); break;
          case "update.info":
            if (updater == null) throw new Exception("更新组件未能启动，请重新打开助手后重试");
            reply(id, updater.info(), null); return;
          // Persists the choice and forces the permission prompt even if the microphone was asked
          // for before.
          case "voice.start": prefs.edit().putBoolean("voiceEnabled", true).apply(); voiceWanted = true; ensureVoice(true); break;
          case "voice.stop": prefs.edit().putBoolean("voiceEnabled", false).apply(); voiceWanted = false; stopVoice(); break;
          case "voice.listen": pendingListen = true; ensureVoice(true); break;
          // Disarms the service and ends local arming and any focus hold so ducking lifts at once.
          case "voice.disarm": pendingListen = false; VoiceService.command(MainActivity.this, "disarm");
            voiceArmed = false; voiceFocusUntil = 0; updateVolume(); break;
          case "voice.cancelPending": VoiceService.command(MainActivity.this, "cancelPending"); break;
          case "voice.clearPending": VoiceService.clearPending(prefs, p.optString("requestId")); break;
          // Battery optimisation settings open only after the kiosk grants maintenance; a
          // cancelled request does nothing.
          case "voice.backgroundSettings": kiosk.requestMaintenance(() ->
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)), () -> {}); break;
          case "screen.configure": screenPolicy.configure(p.optInt("minutes", 20), SystemClock.elapsedRealtime());
            // Stores the policy's normalised minutes, not the raw payload value.
            prefs.edit().putInt("idleScreenMinutes", screenPolicy.minutes()).apply();
            applyScreenPolicy(); break;
          case "music.voice": prefs.edit().putBoolean("musicVoiceEnabled", p.optBoolean("enabled", true)).apply();
            musicVoiceContext(); break;
          case "music.next": stepMusic(1); break;
          case "music.previous": stepMusic(-1); break;
          // A seek changes when the track ends, so any staged preload and crossfade are dropped.
          // The position is clamped to 0..duration.
          case "music.seek": cancelStagedMusic(); crossfade.stop();
            if (music != null) music.seekTo(Math.max(0, Math.min(music.getDuration(), p.optInt("position", 0)))); emitMusic(); break;
          case "narration.play": if (foreground && !destroyed && speech != null)
              speech.narrate(MainActivity.this, p.optString("id"), p.optString("group"),
                p.optLong("ttlMs"), p.optLong("delayMs"));
            break;
          case "narration.stop": if (speech != null) speech.cancelNarration(); break;
          // Clamped to 0..1 and persisted; a level of zero also cancels the narration in progress.
          case "narration.volume": float narrationLevel =
              (float) Math.max(0, Math.min(1, p.optDouble("volume", 0.35))); prefs.edit()
              .putFloat("narrationVolume", narrationLevel).apply(); if (speech != null) {
              speech.narrationVolume(narrationLevel); if (narrationLevel == 0) speech.cancelNarration(); }
            break;
          case "speak": say(p.optString("text")); break;
          case "music.duck": plannedDuck = p.optBoolean("active"); updateVolume(); break;
          case "music.envelope": setMusicEnvelope((float) p.optDouble("gain", 1)); break;
          case "speech.volume":
            float prompt = (float) Math.max(0, Math.min(1, p.optDouble("volume", 0.55)));
            prefs.edit().putFloat("promptVolume", prompt).apply();
            if (speech != null) speech.promptVolume(prompt); break;
          case "music.info": JSONObject library = musicCache == null ? obj()
              : musicCache.info(); library.put("playback", musicDetails());
            reply(id, library, null); return;
          // Clearing the key forces the playlist to be reloaded from the cache.
          case "music.library": queueKey = ""; syncMusic(currentProject, playWanted); break;
          // fadeMs is clamped to 0–5000 ms and defaults to 5000.
          case "music.sync": syncMusic(p.optString("projectId"), p.optBoolean("playing"),
              Math.max(0, Math.min(5000, p.optInt("fadeMs", 5000)))); break;
          // Clamped to 0..1, persisted, then applied through the mix.
          case "music.volume": volume = (float) Math.max(0, Math.min(1, p.optDouble("volume", 0.35)));
            prefs.edit().putFloat("volume", volume).apply(); updateVolume(); break;
          case "music.select": throw new Exception("统一使用前台同步的SPA轻音乐，未同步完成时保持静音");
          // Unpairing: clears the cache, idle state, updater and voice, stops music, removes the
          // stored credentials and stops the connection service.
          case "forget":
            if (musicCache != null) musicCache.forget();
            queueKey = "";
            screenPolicy.unknown(SystemClock.elapsedRealtime()); if (updater != null) updater.forget(); stopVoice(); syncMusic("", false);
            prefs.edit().remove("base").remove("token").remove("name").remove("voicePending").apply();
            RoomConnectionService.stop(MainActivity.this);
            applyScreenPolicy(); break;
          default: break;
          }
          reply(id, obj(), null);
        } catch (Exception e) { reply(id, null, e); }
      });
    }
  }

  /**
   * Thrown by http when the host's error body sets staffRequired; reply turns it into the
   * staffRequired flag.
   */
  private static class StaffAccessRequired extends Exception {
    StaffAccessRequired(String message) { super(message); }
  }
}
