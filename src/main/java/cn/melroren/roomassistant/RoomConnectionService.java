/*
 * A foreground service that keeps polling the paired base URL while a valid token is stored.
 * onCreate posts the notification, takes a partial wake lock and a Wi-Fi lock, and wires
 * ConnectionHeartbeat to the stored pairing, the HTTP transport below, a single-thread scheduler
 * and a status callback that hops to the main thread. Start commands and base or token preference
 * changes both go through refresh(), which stops the service once no valid pairing remains. Static
 * fields carry the running state, last success time and error text for info().
 */
package cn.melroren.roomassistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class RoomConnectionService extends Service {
  private static final int NOTIFICATION = 62;
  /**
   * Static and volatile so info() can read, from any caller and without binding, values written on
   * the main thread.
   */
  private static volatile boolean running;
  private static volatile long lastSuccessAt;
  private static volatile String error = "";

  private final Handler ui = new Handler(Looper.getMainLooper());
  private SharedPreferences prefs;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private ConnectionHeartbeat heartbeat;
  private ConnectionHeartbeat.Pair identity;
  private boolean closed;
  private String shown = "";

  private final SharedPreferences.OnSharedPreferenceChangeListener changed =
    (preferences, key) -> {
      if ("base".equals(key) || "token".equals(key)) refresh();
    };

  public static void start(Context context) {
    var prefs = context.getSharedPreferences("room", MODE_PRIVATE);
    // Without a stored token the service is never started.
    if (!prefs.contains("token")) return;
    try {
      context.startForegroundService(new Intent(context, RoomConnectionService.class));
    } catch (RuntimeException e) {
      // A refused start is recorded for info() to report instead of propagating.
      error = "后台连接暂未启动，请重新打开助手";
    }
  }

  public static void stop(Context context) {
    context.stopService(new Intent(context, RoomConnectionService.class));
  }

  public static JSONObject info(Context context) {
    var result = new JSONObject();
    var power = (PowerManager) context.getSystemService(POWER_SERVICE);
    try {
      result.put("running", running);
      result.put("lastSuccessAt", lastSuccessAt);
      result.put(
        "batteryExempt",
        power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
      result.put("error", error);
    } catch (Exception ignored) {}
    return result;
  }

  private ConnectionHeartbeat.Pair pairing() {
    var token = prefs.getString("token", "");
    // Only 64 lowercase hex characters pass; anything else yields null, which makes refresh() stop
    // the service.
    if (!token.matches("[a-f0-9]{64}")) return null;
    try {
      return new ConnectionHeartbeat.Pair(
        MainActivity.validateBase(prefs.getString("base", "")), token);
    } catch (Exception ignored) {
      return null;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = getSharedPreferences("room", MODE_PRIVATE);
    // Each creation starts with no recorded success or error.
    lastSuccessAt = 0L;
    error = "";
    getSystemService(NotificationManager.class)
      .createNotificationChannel(
        new NotificationChannel("room-connection", "前台连接", NotificationManager.IMPORTANCE_LOW));
    try {
      var notice = notification("正在连接前台");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION, notice,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
      } else startForeground(NOTIFICATION, notice);
      var power = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = power.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":room-connection");
      // Not reference counted, so the single release in onDestroy frees it fully.
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
      var wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (wifi != null) {
        try {
          @SuppressWarnings("deprecation")
          var lock = wifi.createWifiLock(
            WifiManager.WIFI_MODE_FULL, getPackageName() + ":room-connection");
          wifiLock = lock;
          wifiLock.setReferenceCounted(false);
          wifiLock.acquire();
        } catch (RuntimeException ignored) {
          // The Wi-Fi lock is optional; on failure it stays null and onDestroy skips it.
          wifiLock = null;
        }
      }
      heartbeat = new ConnectionHeartbeat(this::pairing, new HeartbeatHttp(),
        new SerialScheduler(), (state, pairing) -> {
          // Wall-clock milliseconds, taken when the callback fires and before the hop to the main
          // thread.
          var checked = System.currentTimeMillis();
          ui.post(() -> {
            var latest = pairing();
            // The pairing is re-read on the main thread and stale results are dropped: a state for
            // an old pairing is ignored after re-pairing, and a null pairing matches only when
            // none is stored.
            var current = pairing == null ? latest == null : pairing.same(latest);
            if (current) status(state, checked);
          });
        }, SystemClock::elapsedRealtime);
      prefs.registerOnSharedPreferenceChangeListener(changed);
      running = true;
    } catch (RuntimeException e) {
      error = "后台连接暂未启动，请重新打开助手";
      stopSelf();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int identifier) {
    // Returns START_NOT_STICKY when setup failed, so the system does not recreate a broken
    // service.
    if (heartbeat == null) return START_NOT_STICKY;
    refresh();
    return START_STICKY;
  }

  private void refresh() {
    // closed blocks preference callbacks that arrive after onDestroy.
    if (closed || heartbeat == null) return;
    var current = pairing();
    if (current == null) {
      stopSelf();
      return;
    }
    // A new pairing clears the last success time and shows the reconnecting text at once, before
    // the heartbeat reports.
    if (!current.same(identity)) {
      identity = current;
      lastSuccessAt = 0L;
      status("reconnecting", 0L);
    }
    heartbeat.refresh();
  }

  private Notification notification(String text) {
    // An immutable intent that opens MainActivity when the notification is tapped, reusing
    // NOTIFICATION as its request code.
    var open = PendingIntent.getActivity(
      this, NOTIFICATION, new Intent(this, MainActivity.class),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "room-connection")
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle("夜绒狐 · 前台连接")
      .setContentText(text)
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .build();
  }

  private void status(String state, long checked) {
    if (closed) return;
    String text;
    // connected records the check time and clears the error. unauthorized, and any state not named
    // here, set both the error and the notification text. unpaired stops the service.
    if ("connected".equals(state)) {
      lastSuccessAt = checked;
      error = "";
      text = "前台已连接，息屏保持联系";
    } else if ("unauthorized".equals(state)) {
      text = error = "配对已失效，请打开助手重新配对";
    } else if ("unpaired".equals(state)) {
      stopSelf();
      return;
    } else text = error = "前台暂未连接，正在重连";
    // Identical text is not re-posted.
    if (text.equals(shown)) return;
    shown = text;
    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(text));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // closed is set first, so posted or listener calls still in flight do nothing.
    closed = true;
    running = false;
    if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(changed);
    if (heartbeat != null) heartbeat.close();
    // Drops status posts queued by the heartbeat callback.
    ui.removeCallbacksAndMessages(null);
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    stopForeground(true);
    super.onDestroy();
  }

  private final class HeartbeatHttp implements ConnectionHeartbeat.Transport {
    /**
     * Held so cancel() can disconnect a blocked request from another thread.
     */
    private volatile HttpURLConnection active;
    private volatile boolean cancelled;

    @Override
    public ConnectionHeartbeat.Reply get(ConnectionHeartbeat.Pair pairing, long revision)
      throws Exception {
      // The revision query is added only when the revision is non-negative.
      var url = MainActivity.validateBase(pairing.base) + "/v1/state"
        + (revision >= 0 ? "?revision=" + revision : "");
      var connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        synchronized (this) {
          // A cancel before the connection is published aborts here; the flag is checked again
          // before sending and on each read.
          if (cancelled) throw new InterruptedException();
          active = connection;
        }
        // Redirects are not followed, so a 3xx comes back as a non-200 reply.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(5500);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + pairing.token);
        connection.setRequestProperty("X-Spa-Timing", "2");
        connection.setRequestProperty("X-Service-Guidance", "1");
        connection.setRequestProperty("X-Staff-Access", "1");
        // A null receiver returns the last sticky battery broadcast without registering anything.
        var battery = registerReceiver(
          null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
          var level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          var scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
          var plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
          // Headers are sent only for consistent values: level 45 of scale 50 sends 90, and
          // plugged 0 sends 0 while any other source sends 1.
          if (level >= 0 && scale > 0 && level <= scale && plugged >= 0) {
            connection.setRequestProperty(
              "X-Tablet-Battery-Level", String.valueOf(Math.round(level * 100f / scale)));
            connection.setRequestProperty(
              "X-Tablet-Plugged", plugged == 0
                ? "0" : "1");
          }
        }
        if (cancelled) throw new InterruptedException();
        var code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
          // Non-200 replies carry the code and revision -1 without reading the body.
          return new ConnectionHeartbeat.Reply(code, -1L);
        }
        var bytes = new ByteArrayOutputStream();
        try (var stream = connection.getInputStream()) {
          var buffer = new byte[8192];
          for (int length; (length = stream.read(buffer)) != -1; ) {
            if (cancelled) throw new InterruptedException();
            bytes.write(buffer, 0, length);
            // Bodies over 5,000,000 bytes are rejected while reading.
            if (bytes.size() > 5_000_000) throw new IOException("Response too large");
          }
        }
        var state = new JSONObject(bytes.toString("UTF-8"));
        if (!state.optBoolean("ok")) throw new IOException("Invalid state");
        // Schedule data is observed only when this request's pairing still equals what is stored.
        if (pairing.token.equals(prefs.getString("token", ""))
          && pairing.base.equals(prefs.getString("base", ""))) {
          VoiceSchedule.observe(RoomConnectionService.this, prefs, state);
        }
        return new ConnectionHeartbeat.Reply(code, state.optLong("revision", -1L));
      } finally {
        synchronized (this) {
          // Clears the field only if no later request has replaced it.
          if (active == connection) active = null;
        }
        connection.disconnect();
      }
    }

    @Override
    public void cancel() {
      // The flag is never reset, so each later get() on this transport throws before sending.
      cancelled = true;
      var current = active;
      if (current != null) current.disconnect();
    }
  }

  private static final class SerialScheduler implements ConnectionHeartbeat.Scheduler {
    private final ScheduledExecutorService worker =
      Executors.newSingleThreadScheduledExecutor();
    /**
     * Only the most recently scheduled task is tracked, so cancel() reaches just that one.
     */
    private ScheduledFuture<?> next;

    @Override
    public synchronized void after(Runnable task, long milliseconds) {
      next = worker.schedule(task, milliseconds, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void cancel() {
      if (next != null) {
        // false lets a task that is already running finish.
        next.cancel(false);
        next = null;
      }
    }

    @Override
    public void close() {
      // Interrupts a running task and discards queued ones; the executor cannot be reused.
      worker.shutdownNow();
    }
  }
}
