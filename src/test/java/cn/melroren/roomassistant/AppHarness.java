package cn.melroren.roomassistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import frontdesk.FrontDesk;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import voskstub.ShadowRecognizer;

/**
 * Plays the system and the page's script for MainActivity under Robolectric: it answers the
 * bridge as the page does, starts and stops the services the app asks for, opens ScanActivity for
 * its result, answers permission requests and moves the clock. Tests and the launcher share it.
 */
class AppHarness implements AutoCloseable {
  final Application app = RuntimeEnvironment.getApplication();
  final ActivityController<MainActivity> main;
  final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  /** How the user answers permission requests. */
  boolean allow = true;
  ActivityController<ScanActivity> scan;
  /** The clips SerenaSpeech played, as asset paths, oldest first. */
  final List<String> played = speech();
  private int requestCode, nextId, startId, frames;
  private Object answered;
  private int eventsSeen;

  AppHarness(String... granted) {
    synchronized (RecordingWebView.scripts) { RecordingWebView.scripts.clear(); }
    shadowOf(app).grantPermissions(granted);
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, back);
    // VoiceService copies the speech model from assets/model-cn unless this marker says it was copied;
    // none ships, and the recogniser stand-in needs none.
    // A new run starts in a quiet room: nothing a guest said in an earlier one is still to be heard.
    ShadowRecognizer.reset();
    File model = new File(app.getFilesDir(), "model-cn-022");
    if (model.mkdirs()) try { new File(model, "ready").createNewFile(); } catch (IOException e) { throw new IllegalStateException(e); }
    // The player opens every track MusicCache keeps, as it does the clips.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      File[] tracks = new File(app.getFilesDir(), "music-cache").listFiles();
      for (File track : tracks == null ? new File[0] : tracks)
        if (source.equals(DataSource.toDataSource(track.getAbsolutePath())))
          return wav(track.length());
      return null;
    });
    main = Robolectric.buildActivity(MainActivity.class).setup();
    // The page's script reports ready first thing.
    bridge("startupReady", new Class<?>[0]);
    pump();
  }

  /** A harness whose user has already allowed the microphone, camera and notifications. */
  static AppHarness allowed() {
    return new AppHarness(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS);
  }

  /**
   * Provisions the tablet before the app starts, as a technician does: a system launcher answers
   * HOME and this app is the device owner. Returns that launcher.
   */
  static ComponentName provision() {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    ResolveInfo home = new ResolveInfo();
    home.activityInfo = new ActivityInfo();
    home.activityInfo.packageName = launcher.getPackageName();
    home.activityInfo.name = launcher.getClassName();
    home.activityInfo.exported = true;
    home.activityInfo.applicationInfo = new ApplicationInfo();
    home.activityInfo.applicationInfo.packageName = launcher.getPackageName();
    home.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT), home);
    shadowOf(app.getSystemService(DevicePolicyManager.class))
        .setDeviceOwner(new ComponentName(app, RoomDeviceAdminReceiver.class));
    return launcher;
  }

  /** The front desk stand-in, started on host at a free port. */
  static FrontDesk desk(String host) {
    try { FrontDesk desk = new FrontDesk(host, 0); desk.start(); return desk; }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** The front desk's business hours from `from` to `to` ms around now, in its UTC+8. */
  static void hours(FrontDesk desk, long from, long to) {
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    long now = System.currentTimeMillis();
    desk.hours(format.format(new Date(now + from)), format.format(new Date(now + to)));
  }

  MainActivity activity() { return main.get(); }

  WebView web() { return find(activity().getWindow().getDecorView(), WebView.class); }

  /** Dispatches through the AndroidHost bridge as the page's script does and waits for the reply. */
  JSONObject call(String command, String payload) throws Exception {
    String id = String.valueOf(++nextId);
    bridge("dispatch", new Class<?>[] {String.class, String.class, String.class}, id, command, payload);
    String prefix = "window.__nativeResult(" + JSONObject.quote(id) + ",";
    long end = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < end) {
      pump();
      for (String script : scripts()) {
        int at = script.indexOf(prefix);
        if (at >= 0) return new JSONObject(script.substring(at + prefix.length(), script.length() - 1));
      }
      Thread.sleep(5);
    }
    throw new AssertionError("no reply to " + command);
  }

  /** The data of a successful reply; a refused one fails with its error. */
  JSONObject ok(String command, String payload) throws Exception {
    JSONObject reply = call(command, payload);
    if (!reply.getBoolean("ok")) throw new AssertionError(command + ": " + reply);
    return reply.getJSONObject("data");
  }

  /** Pairs by hand with the front desk at base. */
  void pair(String base, String code) throws Exception {
    ok("pair", new JSONObject().put("base", base).put("code", code).put("name", "房间平板").toString());
  }

  /** Every event the activity handed the page, oldest first. */
  List<JSONObject> events() throws Exception {
    List<JSONObject> events = new ArrayList<>();
    String marker = "window.__nativeEvent(";
    for (String script : scripts()) {
      int at = script.indexOf(marker);
      if (at >= 0) events.add(new JSONObject(script.substring(at + marker.length(), script.length() - 1)));
    }
    return events;
  }

  /** Events not yet returned by this method; the launcher prints them. */
  List<JSONObject> newEvents() throws Exception {
    List<JSONObject> all = events();
    List<JSONObject> fresh = new ArrayList<>(all.subList(Math.min(eventsSeen, all.size()), all.size()));
    eventsSeen = all.size();
    return fresh;
  }

  /** The latest event of this type, waiting up to 10 s of real time for one to arrive. */
  JSONObject event(String type) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    do {
      pump();
      List<JSONObject> events = events();
      for (int i = events.size() - 1; i >= 0; i--) if (type.equals(events.get(i).optString("type"))) return events.get(i);
      Thread.sleep(5);
    } while (System.currentTimeMillis() < end);
    throw new AssertionError("no " + type + " event");
  }

  /** Moves the clock, running the timers that fall due on the way. */
  void advance(long ms) {
    for (long step = 0; step < ms; step += 500) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, ms - step)));
      pump();
    }
  }

  /** Waits real time for background threads, pumping the main looper meanwhile. */
  void settle(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) { pump(); Thread.sleep(10); }
  }

  /** Runs what the system would: the looper, service starts and stops, results and permissions. */
  void pump() {
    ShadowApplication system = shadowOf(app);
    for (int round = 0; round < 20; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean acted = false;
      Intent intent;
      while ((intent = system.getNextStoppedService()) != null) { acted = true; destroy(intent.getComponent().getClassName()); }
      while ((intent = system.getNextStartedService()) != null) { acted = true; start(intent); }
      for (ServiceController<? extends Service> service : new ArrayList<>(services.values()))
        if (shadowOf(service.get()).isStoppedBySelf()) { acted = true; destroy(service.get().getClass().getName()); }
      acted |= answerPermissions(activity());
      if (scan != null) acted |= answerPermissions(scan.get());
      ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
      if (started != null && started.intent.getComponent() != null
          && started.intent.getComponent().getClassName().equals(ScanActivity.class.getName())) {
        acted = true; requestCode = started.requestCode;
        scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup();
        SurfaceView preview = find(scan.get().getWindow().getDecorView(), SurfaceView.class);
        scan.get().surfaceCreated(preview.getHolder());
      }
      if (scan != null && scan.get().isFinishing()) {
        acted = true;
        ScanActivity done = scan.get();
        scan.pause().stop().destroy(); scan = null;
        try {
          Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
          result.setAccessible(true);
          result.invoke(activity(), requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
      }
      if (!acted) return;
    }
  }

  /** The open scanner's camera sees a QR code holding text. */
  void scan(String text) throws Exception {
    Camera camera = ReflectionHelpers.getField(scan.get(), "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();
    // Real frames differ from one another. Drawn perfectly, a few codes hide their finder
    // patterns from zxing, so each frame draws the code at the next error-correction level.
    ErrorCorrectionLevel level = ErrorCorrectionLevel.values()[frames++ % 4];
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
        Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.ERROR_CORRECTION, level));
    // NV21: the luminance plane, then interleaved chroma at neutral grey.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    Arrays.fill(frame, (byte) 128);
    for (int y = 0; y < size.height; y++)
      for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
    // The scanner takes a frame at most every 250 ms.
    advance(300);
    shadowOf(camera).invokePreviewCallback(frame);
    settle(300);
  }

  /** The guest speaks: the microphone hears an utterance and the recogniser stand-in yields the words. */
  void say(String words) throws InterruptedException { ShadowRecognizer.say(words); settle(300); }

  /**
   * Robolectric's PackageManager parses no APK: it is told what Android reads from this one, for
   * the installed app (same signer) and for the file the updater downloads.
   */
  void packages(Path apk) throws Exception {
    Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).start();
    Matcher badging = Pattern.compile("name='([^']+)' versionCode='(\\d+)'")
        .matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    if (!badging.find()) throw new IllegalStateException("aapt cannot read " + apk);
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    try (JarFile jar = new JarFile(apk.toFile())) {
      JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
      jar.getInputStream(entry).readAllBytes();
      shadowOf(signing).setSignatures(new Signature[] {
          new Signature(entry.getCertificates()[0].getEncoded())});
    }
    PackageManager pm = app.getPackageManager();
    // Set in place: installing the package again would drop its components, MainActivity as HOME among them.
    shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
    PackageInfo archive = new PackageInfo();
    archive.packageName = badging.group(1);
    archive.setLongVersionCode(Long.parseLong(badging.group(2)));
    archive.signingInfo = signing;
    String sha = HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
    File dir = new File(app.getFilesDir(), "updates");
    for (String name : new String[] {badging.group(2) + ".part", badging.group(2) + "-" + sha + ".apk"})
      shadowOf(pm).setPackageArchiveInfo(new File(dir, name).getAbsolutePath(), archive);
    shadowOf(pm).setCanRequestPackageInstalls(true);
    // Asked for once here: two first requests at once, from the test and the updater's thread,
    // can make two installers and lose the session.
    PackageInstaller installer = pm.getPackageInstaller();
    // The installer finishes each committed session and reports success through the IntentSender
    // that the app gave at commit (Robolectric's own report carries no session id or status).
    installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
      @Override public void onFinished(int session, boolean success) {
        try {
          IntentSender result = ReflectionHelpers.getField(Shadow.extract(installer.openSession(session)), "statusReceiver");
          result.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
              .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        } catch (Exception e) { throw new IllegalStateException(e); }
      }
      @Override public void onCreated(int session) {}
      @Override public void onBadgingChanged(int session) {}
      @Override public void onActiveChanged(int session, boolean active) {}
      @Override public void onProgressChanged(int session, float progress) {}
    }, new Handler(Looper.getMainLooper()));
  }

  void back() { activity().onBackPressed(); pump(); }

  /**
   * Taps the button showing label in the open dialog, else in the activity. Returns the texts then
   * shown there besides buttons, or null when no button shows label.
   */
  List<String> tap(String label) {
    Button button = find(window(), Button.class, label);
    if (button == null || !button.isShown()) return null;
    button.performClick();
    pump();
    List<String> shown = new ArrayList<>();
    texts(window(), shown);
    return shown;
  }

  private View window() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity().getWindow()).getDecorView();
  }

  private static void texts(View view, List<String> shown) {
    if (!view.isShown()) return;
    if (view instanceof TextView text && !(view instanceof Button) && text.length() > 0) shown.add(text.getText().toString());
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), shown);
  }

  @Override public void close() {
    for (String name : new ArrayList<>(services.keySet().stream().map(Class::getName).toList())) destroy(name);
    if (scan != null) scan.pause().stop().destroy();
    main.pause().stop().destroy();
    ShadowCamera.clearCameraInfo();
  }

  private void bridge(String name, Class<?>[] types, Object... args) {
    try {
      Object bridge = shadowOf(web()).getJavascriptInterface("AndroidHost");
      Method method = bridge.getClass().getDeclaredMethod(name, types);
      method.setAccessible(true);
      method.invoke(bridge, args);
    } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
  }

  /**
   * Starts SerenaSpeech afresh (it is a process singleton) and lets ShadowMediaPlayer play the
   * bundled clips. Asset descriptors point into the resource archive, so each clip is known by its
   * offset. Returns the list of clips played.
   */
  static List<String> speech() {
    try {
      for (String name : new String[] {"instance", "busy", "blocksRecognition", "narrationActive"})
        ReflectionHelpers.setStaticField(SerenaSpeech.class, name, name.equals("instance") ? null : false);
      Map<Long, String> names = new HashMap<>();
      AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
      for (String dir : new String[] {"voice-prompts", "voice-narration"})
        for (String file : assets.list(dir)) {
          if (!file.endsWith(".wav")) continue;
          try (AssetFileDescriptor fd = assets.openFd(dir + "/" + file)) {
            names.put(fd.getStartOffset(), dir + "/" + file);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/" + file), wav(fd.getLength()));
          }
        }
      List<String> played = Collections.synchronizedList(new ArrayList<>());
      DataSource.setFileDescriptorTransform((fd, offset) -> { played.add(names.get(offset)); return names.get(offset); });
      return played;
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** A WAV file of this many bytes, as the player sees it: 8 kHz 8-bit mono after a 44-byte header. */
  private static ShadowMediaPlayer.MediaInfo wav(long bytes) {
    return new ShadowMediaPlayer.MediaInfo((int) (bytes - 44) / 8, 0);
  }

  private List<String> scripts() {
    synchronized (RecordingWebView.scripts) { return new ArrayList<>(RecordingWebView.scripts); }
  }

  @SuppressWarnings("unchecked")
  private void start(Intent intent) {
    try {
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      ServiceController<? extends Service> service = services.get(type);
      if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
      service.withIntent(intent).startCommand(0, ++startId);
    } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
  }

  private void destroy(String name) {
    services.entrySet().removeIf(entry -> {
      if (!entry.getKey().getName().equals(name)) return false;
      entry.getValue().destroy();
      return true;
    });
  }

  private boolean answerPermissions(Activity activity) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request == null || request == answered) return false;
    answered = request;
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    return true;
  }

  private static <T extends View> T find(View view, Class<T> type) { return find(view, type, null); }

  /** The first view of this type in the tree, showing this text when text is not null. */
  static <T extends View> T find(View view, Class<T> type, String text) {
    if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return type.cast(view);
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type, text);
        if (found != null) return found;
      }
    return null;
  }
}
