/*
 * Runs a foreground microphone service that keeps an offline Vosk recognizer listening during
 * allowed hours, turns recognized speech into a call draft, and posts that draft to a paired
 * front-desk host. Static command() starts the service or forwards actions to it. onStartCommand
 * updates the visibility and music flags and dispatches control actions; for enable or listen it
 * first checks the token and microphone permission, then lets syncHours bring the recognizer up or
 * pause it. Each utterance from RoomVoice goes through recognize, which may replace the local text
 * with a cloud result, and then through voiceEvent, which parses cancel, confirm, music or call
 * intent and either counts down to sendDraft or asks for review. Background work posts its results
 * back to the main-looper handler, stale cloud results are discarded through recognitionEpoch and
 * the captured pairing values, and undelivered calls stay in the voicePending preference list.
 */
package cn.melroren.roomassistant;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;

public final class VoiceService extends Service {
    /**
     * EVENT is the action of every broadcast this service emits; INTERNAL is the permission that
     * receivers must hold, applied in broadcast.
     */
    public static final String EVENT = "cn.melroren.roomassistant.VOICE_EVENT";
    public static final String INTERNAL = "cn.melroren.roomassistant.INTERNAL_VOICE";
    /**
     * Set in onCreate and cleared in onDestroy. command() uses it to choose between startService
     * and startForegroundService, and to drop actions other than enable and listen while the
     * service is down.
     */
    public static volatile boolean running = false;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor for copying and loading the model and for waiting on retiring
     * recognizers, so those jobs run one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A single thread for call delivery, so at most one send runs at a time.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Two threads, so a cloud recognition request and an availability check can run at the same
     * time.
     */
    private final ExecutorService cloudNetwork = Executors.newFixedThreadPool(2);
    private final RecognitionEpoch recognitionEpoch = new RecognitionEpoch();
    private final VoiceFeedbackPolicy feedback = new VoiceFeedbackPolicy();
    /**
     * The last voice-route event as a JSON string, kept static so recognitionInfo can answer
     * without a service instance.
     */
    private static volatile String routeSnapshot = "{}";
    /**
     * cloudEnabled holds the last availability result, cloudChecking prevents overlapping checks,
     * and cloudReadyUntil is an elapsedRealtime deadline 60 seconds after the last check, after
     * which recognize falls back to offline text.
     */
    private boolean cloudEnabled = false;
    private boolean cloudChecking = false;
    private long cloudReadyUntil = 0;
    /**
     * Rechecks cloud availability every 30 seconds until the service closes, so the 60 second
     * readiness window is normally renewed before it lapses.
     */
    private final Runnable refreshRecognition = new Runnable() {
        @Override
        public void run() {
            checkRecognition();
            if (!closed) ui.postDelayed(this, 30_000);
        }
    };

    private SharedPreferences prefs;
    private Model model;
    private RoomVoice voice;
    /**
     * A recognizer that has been told to stop but has not finished; while it is set, ensureVoice
     * and startRecognizer refuse to create a new one.
     */
    private RoomVoice stoppingVoice;
    private PowerManager.WakeLock wakeLock;
    private SerenaSpeech speech;
    /**
     * The in-flight cloud recognition client, non-null only while a request is pending; timeout
     * and partial-speech handling both check it.
     */
    private FrontDeskVoiceClient cloudRequest;
    private boolean loading = false;
    private boolean closed = false;
    private boolean visible = false;
    /**
     * Records a listen request that arrives before a recognizer exists. It is consumed by
     * onStartCommand or startRecognizer, and dropped when hours close.
     */
    private boolean pendingArm = false;
    /**
     * Two mute sources combined in applyMute: playback of this app's own prompts, and a mute
     * requested through the mute action.
     */
    private boolean ownSpeech = false;
    private boolean externalSpeech = false;
    /**
     * True when the current draft was not automatic and must be confirmed on screen; a spoken
     * confirm while the screen is hidden then triggers review instead of sending.
     */
    private boolean requiresVisual = false;
    private boolean musicAvailable = false;
    /**
     * Static volatile so busyForUpdate can read them from any thread: interacting is true while
     * listening, delivering while a call is being sent.
     */
    private static volatile boolean interacting = false;
    private static volatile boolean delivering = false;
    /**
     * Set from recognizer events and from this service, for example loading, scheduled, listening,
     * ready or error.
     */
    private String status = "off";
    /**
     * draft and requestId describe the call waiting to be sent; countdown is the number of seconds
     * left before an automatic send, and 0 when no countdown is running.
     */
    private String draft = "";
    private String requestId = "";
    private int countdown = 0;
    /**
     * True from the start of sendDraft until delivery finishes; final speech is ignored meanwhile.
     */
    private boolean sending = false;
    /**
     * Becomes true only after onStartCommand has verified the token and microphone permission;
     * before that, syncHours and checkRecognition do nothing.
     */
    private boolean scheduleReady = false;

    /**
     * On a time or time zone change, reruns the hours check at once instead of waiting for the
     * pending delayed run.
     */
    private final BroadcastReceiver clockChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ui.removeCallbacks(refreshHours);
            ui.post(refreshHours);
        }
    };

    /**
     * Reapplies opening hours and reschedules itself for the next hours change, with the delay
     * capped at one minute and kept at least 1 ms. If the next change is 15 seconds away the delay
     * is 15000 ms; if it is two hours away the delay is 60000 ms.
     */
    private final Runnable refreshHours = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            syncHours();
            long now = System.currentTimeMillis();
            ui.postDelayed(this, Math.max(1, Math.min(60_000, VoiceHours.nextChangeAt(now) - now)));
        }
    };

    private final Runnable sendLater = () -> sendDraft();

    /**
     * Broadcasts the remaining seconds once per second. With countdown 4 it sends 4, 3, 2 and 1 at
     * 0 to 3 seconds and stops at 4 seconds, which is when sendLater fires.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            if (countdown <= 0 || draft.isEmpty()) return;
            broadcast(obj("type", "voice-countdown", "remaining", countdown--));
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Returns a fresh parse of the last route snapshot, or an empty object if the snapshot cannot
     * be parsed.
     */
    public static JSONObject recognitionInfo() {
        try {
            return new JSONObject(routeSnapshot);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * True while listening, while a call is being delivered, or while SerenaSpeech reports itself
     * busy.
     */
    public static boolean busyForUpdate() {
        return interacting || delivering || SerenaSpeech.busy();
    }

    public static void command(Context context, String action) {
        command(context, action, null);
    }

    /**
     * While the service is not running, only enable and listen can start it. Those use
     * startForegroundService, and onCreate then calls startForeground. The payload travels as the
     * data extra string.
     */
    public static void command(Context context, String action, JSONObject payload) {
        if (!running && !action.equals("enable") && !action.equals("listen")) return;
        Intent intent = new Intent(context, VoiceService.class).setAction(action);
        if (payload != null) intent.putExtra("data", payload.toString());
        if (running) context.startService(intent);
        else context.startForegroundService(intent);
    }

    /**
     * Reads the voicePending list of undelivered calls; an unreadable value yields an empty array.
     * These helpers are static synchronized, so each read-modify-write on the list is serialized
     * within the process.
     */
    public static synchronized JSONArray pending(SharedPreferences preferences) {
        try {
            return new JSONArray(preferences.getString("voicePending", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Rewrites the list without any entry whose requestId equals id and without non-object
     * entries; commit writes synchronously before returning.
     */
    public static synchronized void clearPending(SharedPreferences preferences, String id) {
        JSONArray old = pending(preferences);
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && !item.optString("requestId").equals(id)) next.put(item);
        }
        preferences.edit().putString("voicePending", next.toString()).commit();
    }

    /**
     * Appends one item and writes synchronously, so the call is recorded before the network
     * attempt begins.
     */
    private static synchronized void savePending(SharedPreferences preferences, JSONObject item) {
        JSONArray next = pending(preferences);
        next.put(item);
        preferences.edit().putString("voicePending", next.toString()).commit();
    }

    /**
     * Builds an object from alternating key and value arguments, for example obj("type", "voice",
     * "status", "off"). Keys must be strings; any exception stops the filling, and the entries
     * added so far are returned.
     */
    static JSONObject obj(Object... values) {
        JSONObject item = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) item.put((String) values[i], values[i + 1]);
        } catch (Exception ignored) { }
        return item;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Restores schedule state from the same preferences file before anything reads VoiceHours.
        prefs = getSharedPreferences("room", MODE_PRIVATE);
        VoiceSchedule.restore(prefs);
        running = true;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(
                new NotificationChannel("room-voice", "息屏语音呼叫", NotificationManager.IMPORTANCE_LOW));
        Notification notification = notification();
        // From API 30 the microphone foreground type is declared. If startForeground throws, the
        // service marks itself closed and stops before registering the receiver or taking the wake
        // lock; onDestroy copes with that through its receiver and null checks.
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(61, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(61, notification);
            }
        } catch (Exception error) {
            closed = true;
            stopSelf();
            return;
        }
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":room-voice");
        // Not reference counted, so the single release in onDestroy frees it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        speech = SerenaSpeech.get(this);
        // Tracks prompt playback: while SerenaSpeech blocks recognition, the recognizer is muted,
        // and listeners are told whether feedback is playing.
        speech.attach(this, new SerenaSpeech.Listener() {
            @Override
            public void active(boolean active) {
                ownSpeech = SerenaSpeech.blocksRecognition();
                applyMute();
                broadcast(obj("type", "voice-feedback", "playing", active));
                if (active && SerenaSpeech.listeningPrompt()) {
                    broadcast(obj("type", "voice-prompt", "message", "正在回复，请等提示语结束后再说"));
                }
            }

            @Override
            public void failed() {
                broadcast(obj("type", "speech-error", "message", "提示语音暂时无法播放，请亮屏查看提醒"));
            }
        });
        IntentFilter clock = new IntentFilter();
        clock.addAction(Intent.ACTION_TIME_CHANGED);
        clock.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // API 33 and later require an explicit export flag, so the receiver is registered as not
        // exported there.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(clockChanged, clock, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(clockChanged, clock);
        // Both loops start on the main handler. refreshHours makes the first call to syncHours,
        // which stays inert until scheduleReady is set.
        ui.post(refreshHours);
        ui.post(refreshRecognition);
    }

    /**
     * Builds the persistent notification with id 61. Tapping it opens MainActivity, and its action
     * sends disable back to this service; the text reflects whether VoiceHours is currently open.
     */
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(
                this, 61, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disable = PendingIntent.getService(
                this,
                62,
                new Intent(this, VoiceService.class).setAction("disable"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "room-voice")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(VoiceHours.isOpen(System.currentTimeMillis()) ? "夜绒狐 · 语音呼叫已开启" : "夜绒狐 · 语音休息时段")
                .setContentText(VoiceHours.isOpen(System.currentTimeMillis())
                        ? VoiceHours.label() + " · 息屏可呼叫前台" : "麦克风已暂停 · 北京时间" + VoiceHours.opening() + "自动恢复")
                .setContentIntent(open).setOngoing(true).setShowWhen(false).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "关闭语音", disable).build()).build();
    }

    /**
     * Broadcasts the current status together with the enabled preference and the hours state, for
     * the screen to show.
     */
    private void publishVoice() {
        broadcast(obj(
                "type", "voice", "status", status,
                "enabled", prefs.getBoolean("voiceEnabled", true),
                "hoursOpen", VoiceHours.isOpen(System.currentTimeMillis()),
                "hoursLabel", VoiceHours.label(),
                "opening", VoiceHours.opening()));
    }

    /**
     * The central hours gate. Inside open hours it makes sure a recognizer exists. Outside them it
     * pauses once, with status scheduled marking the pause as done, and it stops the whole service
     * if voice is disabled.
     */
    private void syncHours() {
        if (!scheduleReady || closed) return;
        if (VoiceHours.isOpen(System.currentTimeMillis())) {
            ensureVoice();
            return;
        }
        pendingArm = false;
        if (!status.equals("scheduled")) pauseForHours();
        if (!prefs.getBoolean("voiceEnabled", true)) stopSelf();
    }

    /**
     * Drops any armed request, cloud request, draft and prompt, then stops the recognizer. The
     * recognizer stays in stoppingVoice until awaitStopped returns on the worker, which blocks a
     * new one from starting; syncHours then runs again on the main thread.
     */
    private void pauseForHours() {
        pendingArm = false;
        invalidateRecognition();
        cancelPending();
        interacting = false;
        if (speech != null) {
            speech.cancelPrompt(this);
            speech.conversation(false);
        }
        RoomVoice retiring = voice;
        voice = null;
        if (retiring != null) {
            stoppingVoice = retiring;
            retiring.stop();
            worker.execute(() -> {
                retiring.awaitStopped();
                ui.post(() -> {
                    if (stoppingVoice == retiring) stoppingVoice = null;
                    if (!closed) syncHours();
                });
            });
        }
        status = "scheduled";
        publishVoice();
        getSystemService(NotificationManager.class).notify(61, notification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After closing, every start is refused and not restarted.
        if (closed) return START_NOT_STICKY;
        // A null intent, as on a sticky restart, is treated as enable; malformed data falls back
        // to an empty object.
        String action = intent == null ? "enable" : intent.getAction();
        JSONObject data;
        try {
            data = new JSONObject(intent != null && intent.getStringExtra("data") != null
                    ? intent.getStringExtra("data") : "{}");
        } catch (Exception ignored) {
            data = new JSONObject();
        }
        // visible and musicAvailable are updated from any action that carries them, and the
        // recognizer's music mode is refreshed before the action is dispatched.
        if (data.has("visible")) {
            visible = data.optBoolean("visible");
        }
        if (data.has("musicAvailable")) {
            musicAvailable = data.optBoolean("musicAvailable");
        }
        if (voice != null) {
            voice.musicAvailable(visible && musicAvailable
                    && prefs.getBoolean("musicVoiceEnabled", true));
        }
        // music.context only updates those flags.
        if ("music.context".equals(action)) return START_STICKY;
        // schedule re-evaluates the hours after schedule settings change, and refreshes the status
        // and the notification.
        if ("schedule".equals(action)) {
            if (!prefs.getBoolean("voiceEnabled", true)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            syncHours();
            publishVoice();
            getSystemService(NotificationManager.class).notify(61, notification());
            return START_STICKY;
        }
        // disable persists voiceEnabled as false before stopping.
        if ("disable".equals(action)) {
            prefs.edit().putBoolean("voiceEnabled", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("stop".equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // ui reports screen visibility. When the screen is visible, it replays the status and any
        // waiting draft, marking the draft uncertain when no countdown is running, so a newly
        // shown screen can display it.
        if ("ui".equals(action)) {
            visible = data.optBoolean("visible");
            syncHours();
            if (visible) {
                publishVoice();
                if (!draft.isEmpty()) {
                    broadcast(obj(
                            "type", "speech", "text", draft,
                            "uncertain", countdown <= 0, "handledInService", true,
                            "requestId", requestId));
                    if (countdown > 0) {
                        broadcast(obj("type", "voice-countdown", "remaining", countdown));
                    }
                }
            }
            return START_STICKY;
        }
        // mute is an external request, combined with own speech in applyMute.
        if ("mute".equals(action)) {
            externalSpeech = data.optBoolean("muted");
            applyMute();
            return START_STICKY;
        }
        if ("cancelPending".equals(action)) {
            invalidateRecognition();
            cancelPending();
            return START_STICKY;
        }
        // disarm clears the current exchange and disarms the recognizer but keeps it running,
        // unless voice is disabled.
        if ("disarm".equals(action)) {
            invalidateRecognition();
            cancelPending();
            if (speech != null) speech.cancelPrompt(this);
            if (voice != null) voice.disarm();
            if (!prefs.getBoolean("voiceEnabled", true)) {
                stopSelf();
            }
            return START_STICKY;
        }
        // listen arms the recognizer even when voice is switched off. The arm happens below if a
        // recognizer exists, and otherwise in startRecognizer once one does.
        if ("listen".equals(action)) {
            invalidateRecognition();
            pendingArm = true;
        }
        // All remaining actions, including enable, listen and unknown ones, require a stored token
        // and the microphone permission.
        if (!prefs.contains("token")
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!prefs.getBoolean("voiceEnabled", true) && !pendingArm) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only from this point may syncHours start the recognizer.
        scheduleReady = true;
        syncHours();
        if (pendingArm && voice != null) {
            pendingArm = false;
            voice.arm();
        }
        if (status.equals("scheduled")) {
            publishVoice();
        }
        return START_STICKY;
    }

    /**
     * Starts a recognizer, loading the model first if needed. It does nothing while a recognizer
     * exists or is stopping, while a load is running, after close, or when hours are closed.
     */
    private void ensureVoice() {
        if (voice != null || stoppingVoice != null || loading || closed
                || !VoiceHours.isOpen(System.currentTimeMillis())) return;
        if (model != null) {
            startRecognizer();
            return;
        }
        loading = true;
        status = "loading";
        publishVoice();
        worker.execute(() -> {
            try {
                // Assets are copied once. The ready marker is created only after the full copy, so
                // an interrupted copy is repeated on the next load.
                File target = new File(getFilesDir(), "model-cn-022");
                File readyFile = new File(target, "ready");
                if (!readyFile.exists()) {
                    copyAsset("model-cn", target);
                    new FileOutputStream(readyFile).close();
                }
                LibVosk.setLogLevel(LogLevel.WARNINGS);
                Model loaded = new Model(target.getAbsolutePath());
                // Back on the main thread: if the service closed during loading, the new model is
                // closed instead of kept; if hours closed meanwhile, syncHours pauses.
                ui.post(() -> {
                    loading = false;
                    if (closed) {
                        loaded.close();
                    } else {
                        model = loaded;
                        if (VoiceHours.isOpen(System.currentTimeMillis())) {
                            startRecognizer();
                        } else {
                            syncHours();
                        }
                    }
                });
            } catch (Exception error) {
                // Any failure to copy or load the model reports an error and stops the service.
                ui.post(() -> {
                    loading = false;
                    status = "error";
                    broadcast(obj(
                            "type", "voice", "status", status,
                            "message", "语音模型暂不可用，请重新开启"));
                    stopSelf();
                });
            }
        });
    }

    /**
     * Creates and starts a RoomVoice on the loaded model, routing its events to voiceEvent and its
     * finished utterances, with their audio, to recognize. Music mode and mute state are applied
     * before start, and a pending listen request arms it right away.
     */
    private void startRecognizer() {
        if (closed || voice != null || stoppingVoice != null
                || !VoiceHours.isOpen(System.currentTimeMillis())) return;
        status = "loading";
        publishVoice();
        getSystemService(NotificationManager.class).notify(61, notification());
        voice = new RoomVoice(this, model, new RoomVoice.Listener() {
            @Override
            public void event(JSONObject data) {
                voiceEvent(data);
            }

            @Override
            public void utterance(JSONObject item, byte[] pcm) {
                recognize(item, pcm);
            }
        });
        voice.musicAvailable(visible && musicAvailable
                && prefs.getBoolean("musicVoiceEnabled", true));
        applyMute();
        voice.start();
        checkRecognition();
        if (pendingArm) {
            pendingArm = false;
            voice.arm();
        }
    }

    /**
     * Handles every recognizer event and every recognized sentence. A scheduled status from the
     * recognizer pauses for hours, and while hours are closed every event only triggers syncHours.
     */
    private void voiceEvent(JSONObject data) {
        if (data.optString("type").equals("voice")
                && data.optString("status").equals("scheduled")) {
            pauseForHours();
            syncHours();
            return;
        }
        if (!VoiceHours.isOpen(System.currentTimeMillis())) {
            syncHours();
            return;
        }
        String type = data.optString("type");
        // Music commands are forwarded only when the screen is visible, music is available and
        // allowed, and no conversation or speech is in progress.
        if (type.equals("music-command")) {
            if (visible && musicAvailable && prefs.getBoolean("musicVoiceEnabled", true)
                    && !interacting && !SerenaSpeech.busy()) {
                broadcast(data);
            }
            return;
        }
        // Status events update interacting and the conversation flag. A timeout leaves the
        // conversation flag untouched, because that case is decided below.
        if (type.equals("voice")) {
            status = data.optString("status");
            interacting = status.equals("listening");
            if (speech != null && !status.equals("timeout")) {
                speech.conversation(interacting);
            }
            // A fresh listening session, as opposed to a retry, discards any previous draft and
            // cloud work, resets retry feedback and rechecks the cloud.
            if (status.equals("listening") && !data.optBoolean("retry")) {
                invalidateRecognition();
                cancelPending();
                feedback.begin();
                checkRecognition();
            }
            // On timeout: if a cloud result is still pending, listening resumes silently. With
            // nothing drafted, nothing sending and feedback.retried() false, the user is asked to
            // repeat. Otherwise the session ends and status returns to ready.
            if (status.equals("timeout")) {
                if (cloudRequest != null) {
                    status = "listening";
                    interacting = true;
                    if (voice != null) voice.retry();
                    return;
                }
                if (draft.isEmpty() && !sending && !feedback.retried() && voice != null) {
                    status = "listening";
                    interacting = true;
                    voice.retry();
                    askAgain();
                    return;
                }
                cancelPending();
                if (speech != null) {
                    speech.cancelPrompt(this);
                    speech.conversation(false);
                }
                broadcast(data);
                status = "ready";
                broadcast(obj("type", "voice", "status", status));
                return;
            }
            // A recognizer error stops the service.
            if (status.equals("error")) {
                broadcast(data);
                stopSelf();
                return;
            }
            broadcast(data);
            return;
        }
        if (type.equals("voice-greeting")) {
            // Greets only in an empty listening session before any retry.
            if (status.equals("listening") && !sending && draft.isEmpty()
                    && !feedback.retried() && speech != null) {
                speech.prompt(this, "贵宾您好，有什么可以帮您？");
            }
            return;
        }
        // Non-empty partial speech silences prompts, abandons a pending cloud request and halts a
        // running countdown, so the draft is not sent while the user keeps talking. The partial is
        // still broadcast below.
        if (type.equals("voice-partial") && !data.optString("text").isEmpty()) {
            if (speech != null) speech.cancelPrompt(this);
            if (cloudRequest != null) invalidateRecognition();
            if (countdown > 0) {
                ui.removeCallbacks(sendLater);
                ui.removeCallbacks(countdownTick);
                countdown = 0;
                broadcast(obj("type", "voice-processing", "message", "正在听您的补充，请稍候"));
            }
        }
        if (!type.equals("speech")) {
            broadcast(data);
            return;
        }
        // Final speech is ignored while a call is being sent.
        if (sending) return;
        if (speech != null) speech.cancelPrompt(this);
        // A music phrase never becomes a call. It is acted on only when it is certain and music
        // control is available, and otherwise it is dropped.
        String musicAction = MusicIntent.parse(data.optString("text"));
        if (!musicAction.isEmpty()) {
            if (!data.optBoolean("uncertain") && visible && musicAvailable
                    && prefs.getBoolean("musicVoiceEnabled", true)) {
                invalidateRecognition();
                cancelPending();
                if (voice != null) voice.disarm();
                broadcast(obj("type", "voice-cancelled"));
                broadcast(obj("type", "music-command", "action", musicAction));
            }
            return;
        }
        CallIntent intent = CallIntent.parse(data.optString("text"));
        // A cancel phrase drops the draft and any cloud work, disarms the recognizer and confirms
        // aloud.
        if (intent.cancel) {
            invalidateRecognition();
            cancelPending();
            if (voice != null) {
                voice.disarm();
            }
            broadcast(obj("type", "voice-cancelled"));
            say("已取消");
            return;
        }
        // A confirm phrase with no draft is only shown. A draft that needs review while the screen
        // is off triggers review; otherwise the draft is sent at once.
        if (intent.confirm) {
            if (draft.isEmpty()) broadcast(data);
            else if (requiresVisual && !visible) review();
            else sendDraft();
            return;
        }
        if (intent.text.isEmpty()) return;
        // Any other text replaces the current draft and gets a new requestId.
        cancelPending();
        draft = intent.text;
        requestId = UUID.randomUUID().toString();
        // Only automatic, certain intents send by themselves: countdownTick starts now and
        // sendLater fires after 4000 ms, unless partial speech, a cancel or a new draft removes
        // both callbacks first.
        boolean automatic = intent.automatic && !data.optBoolean("uncertain");
        requiresVisual = !automatic;
        broadcast(obj(
                "type", "speech", "text", draft, "uncertain", !automatic,
                "handledInService", true, "requestId", requestId));
        if (automatic) {
            countdown = 4;
            ui.post(countdownTick);
            ui.postDelayed(sendLater, 4000);
        } else {
            review();
        }
    }

    /**
     * Advances the epoch so any in-flight cloud result is dropped, and cancels that client.
     */
    private void invalidateRecognition() {
        recognitionEpoch.next();
        if (cloudRequest != null) {
            cloudRequest.cancel();
            cloudRequest = null;
        }
    }

    /**
     * Broadcasts the recognition route and keeps it as the static snapshot.
     */
    private void route(boolean online, String message, String provider) {
        JSONObject data = obj("type", "voice-route", "online", online,
                "message", message, "lastProvider", provider);
        routeSnapshot = data.toString();
        broadcast(data);
    }

    /**
     * Probes the paired host with a request that carries no audio and reads its enabled flag; any
     * exception counts as unavailable. It is skipped while a check is running, before
     * scheduleReady, and outside hours.
     */
    private void checkRecognition() {
        if (closed || cloudChecking || !scheduleReady
                || !VoiceHours.isOpen(System.currentTimeMillis())) return;
        cloudChecking = true;
        String base = prefs.getString("base", "");
        String token = prefs.getString("token", "");
        cloudNetwork.execute(() -> {
            boolean available = false;
            String message = "暂未连通前台语音服务，当前使用离线识别";
            try {
                available = new FrontDeskVoiceClient().request(base, token, null, "")
                        .optBoolean("enabled");
                message = available ? "腾讯云已启用，断网时使用离线备用"
                        : "当前使用离线识别，请在 Windows 语音识别设置中检查配置";
            } catch (Exception ignored) {
            }
            final boolean result = available;
            final String text = message;
            ui.post(() -> {
                cloudChecking = false;
                // Ignore the result if the pairing changed while the check was running.
                if (closed || !base.equals(prefs.getString("base", ""))
                        || !token.equals(prefs.getString("token", ""))) {
                    return;
                }
                // Both outcomes refresh the 60 second readiness window, and the last provider from
                // the previous snapshot is kept.
                cloudEnabled = result;
                cloudReadyUntil = SystemClock.elapsedRealtime() + 60_000;
                route(result, text, recognitionInfo().optString("lastProvider"));
            });
        });
    }

    /**
     * Chooses between the local result and a cloud result for one utterance, and zeroes the audio
     * buffer on every path once it is no longer needed.
     */
    private void recognize(JSONObject local, byte[] pcm) {
        if (closed || sending || !VoiceHours.isOpen(System.currentTimeMillis())) {
            Arrays.fill(pcm, (byte) 0);
            syncHours();
            return;
        }
        // A local cancel is acted on at once, without waiting for the cloud.
        if (CallIntent.parse(local.optString("text")).cancel) {
            Arrays.fill(pcm, (byte) 0);
            voiceEvent(local);
            return;
        }
        // Fall back to the offline result unless the cloud check is recent and the clip is long enough.
        if (!cloudEnabled || SystemClock.elapsedRealtime() > cloudReadyUntil
                || pcm.length < 3200) {
            // For example, a clip of 3000 bytes always uses the local text, even when the cloud is
            // ready. Empty local text is dropped.
            Arrays.fill(pcm, (byte) 0);
            route(false, "本次使用离线识别；可在 Windows 语音识别设置中测试连接", "离线识别");
            if (!local.optString("text").isEmpty()) voiceEvent(local);
            return;
        }
        // The first call cancels earlier cloud work, and the second yields the epoch that
        // identifies this request. Any running countdown stops because a cloud result will replace
        // the text.
        invalidateRecognition();
        long epoch = recognitionEpoch.next();
        ui.removeCallbacks(sendLater);
        ui.removeCallbacks(countdownTick);
        countdown = 0;
        String base = prefs.getString("base", "");
        String token = prefs.getString("token", "");
        // The pairing values are captured here, so the result can be rejected if the pairing
        // changes before it returns.
        FrontDeskVoiceClient client = new FrontDeskVoiceClient();
        cloudRequest = client;
        if (speech != null) speech.cancelPrompt(this);
        broadcast(obj("type", "voice-processing", "message", "正在识别您的需求…"));
        cloudNetwork.execute(() -> {
            JSONObject response = null;
            boolean failed = false;
            try {
                response = client.request(base, token, pcm, UUID.randomUUID().toString());
            } catch (Exception ignored) {
                failed = true;
            }
            Arrays.fill(pcm, (byte) 0);
            boolean finalFailure = failed;
            JSONObject finalResponse = response;
            ui.post(() -> {
                // The result is applied only when recognitionEpoch.current accepts this epoch and
                // the captured base and token compared with the current ones; otherwise a newer
                // recognition or a pairing change has superseded it.
                if (closed || !recognitionEpoch.current(epoch, base, token,
                        prefs.getString("base", ""), prefs.getString("token", ""))) {
                    return;
                }
                if (!VoiceHours.isOpen(System.currentTimeMillis())) {
                    syncHours();
                    return;
                }
                cloudRequest = null;
                // On failure the local text is used if there is any; otherwise the user is asked
                // to repeat.
                if (finalFailure) {
                    route(false, "在线识别暂不可用，本次已使用离线备用", "离线识别");
                    if (!local.optString("text").isEmpty()) voiceEvent(local);
                    else askAgain();
                    return;
                }
                route(true, "腾讯云识别已返回，断网时使用离线备用", "腾讯云");
                String text = VoiceText.withoutPromptEcho(finalResponse.optString("text"));
                // Empty text, or text that VoiceText.wakeFragment flags, counts as not heard.
                if (text.isEmpty() || VoiceText.wakeFragment(text)) {
                    askAgain();
                    return;
                }
                // The result is uncertain when the local clip was capped, or when it overlapped
                // and the two texts disagree. Uncertain text goes to review instead of the
                // countdown.
                boolean uncertain = local.optBoolean("capped")
                        || (local.optBoolean("overlap")
                        && !VoiceText.agree(text, local.optString("text")));
                // When VoiceText.negative holds for the local text but not for the cloud text, the
                // local text wins and is marked uncertain.
                if (VoiceText.negative(local.optString("text"))
                        && !VoiceText.negative(text)) {
                    text = local.optString("text");
                    uncertain = true;
                }
                voiceEvent(obj(
                        "type", "speech", "text", text,
                        "uncertain", uncertain, "provider", "tencent-sentence"));
            });
        });
    }

    /**
     * Asks the user to check the draft on screen, and disarms the recognizer when the screen is
     * off.
     */
    private void review() {
        if (!visible && voice != null) voice.disarm();
        if (speech != null) {
            speech.prompt(this, "已听到您的需求，请在屏幕上核对后发送。");
        }
    }

    /**
     * Prompts and broadcasts a retry only when feedback.retry accepts the current draft.
     */
    private void askAgain() {
        if (!feedback.retry(draft)) {
            return;
        }
        if (speech != null) {
            speech.prompt(this, "抱歉，刚才没有听清，请您再说一遍。");
        }
        broadcast(obj(
                "type", "voice-retry",
                "message", "刚才没有听清，请再说一遍；也可以点选需求"));
    }

    /**
     * Stops any countdown and clears the draft; it does not touch cloud work or the recognizer.
     */
    private void cancelPending() {
        ui.removeCallbacks(sendLater);
        ui.removeCallbacks(countdownTick);
        countdown = 0;
        draft = "";
        requestId = "";
        requiresVisual = false;
    }

    /**
     * Sends the current draft. Outside hours it defers to syncHours, and it returns early when
     * already sending, when there is no draft, or after close.
     */
    private void sendDraft() {
        if (!VoiceHours.isOpen(System.currentTimeMillis())) {
            syncHours();
            return;
        }
        if (sending || draft.isEmpty() || closed) return;
        invalidateRecognition();
        // Copied before cancelPending clears the fields.
        String text = draft;
        String id = requestId;
        cancelPending();
        sending = true;
        delivering = true;
        if (speech != null) speech.cancelPrompt(this);
        if (voice != null) {
            voice.disarm();
        }
        // Recorded in voicePending before sending and removed only after send returns, so a failed
        // delivery stays listed.
        JSONObject item = obj(
                "requestId", id, "kind", "call", "message", text,
                "source", "voice", "createdAt", System.currentTimeMillis());
        savePending(prefs, item);
        network.execute(() -> {
            try {
                send(item);
                clearPending(prefs, id);
                // sending and delivering are reset on both paths, and the outcome is announced
                // only if the service is still open.
                ui.post(() -> {
                    sending = false;
                    delivering = false;
                    if (!closed) {
                        broadcast(obj(
                                "type", "voice-sent", "requestId", id, "text", text));
                        if (voice != null) {
                            voice.disarm();
                        }
                        say("已通知前台");
                    }
                });
            } catch (Exception error) {
                ui.post(() -> {
                    sending = false;
                    delivering = false;
                    if (!closed) {
                        broadcast(obj(
                                "type", "voice-send-error", "item", item,
                                "message", "暂未确认送达，可亮屏后重试"));
                        say("暂时无法联系前台，请稍后重试。");
                    }
                });
            }
        });
    }

    /**
     * Posts the item as a ticket.create command to the paired host; success means status 200. The
     * response body is read and discarded, with a cap of 5000000 bytes.
     */
    private void send(JSONObject item) throws Exception {
        String base = prefs.getString("base", "");
        String token = prefs.getString("token", "");
        URL source = new URL(base);
        String host = source.getHost();
        String[] parts = host.split("\\.");
        // Only plain http to a bare IPv4 address without extra URL parts is accepted.
        if (!source.getProtocol().equals("http") || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
                || source.getUserInfo() != null || source.getQuery() != null
                || source.getRef() != null || !source.getPath().isEmpty() && !source.getPath().equals("/")
                || parts.length != 4) throw new IOException("Invalid host");
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[1]);
        for (String part : parts) if (Integer.parseInt(part) > 255) throw new IOException("Invalid address");
        // The paired host must be a private or loopback address with a valid token and non-privileged port.
        if (first != 10 && !(first == 192 && second == 168)
                && !(first == 172 && second >= 16 && second <= 31) && first != 127
                || !token.matches("[a-f0-9]{64}") || source.getPort() < 1024 || source.getPort() > 65535) {
            throw new IOException("Pairing required");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceAll("/$", "") + "/v1/command")
                .openConnection();
        // Redirects are not followed, so a redirect status fails the 200 check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(obj("action", "ticket.create", "input", item)
                        .toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != 200) throw new IOException("Delivery not confirmed");
            int total = 0;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                    total += read;
                    if (total > 5_000_000) throw new IOException("Response too large");
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Tells the recognizer whether a listening prompt is playing, and mutes it while own speech or
     * an external mute is active.
     */
    private void applyMute() {
        if (voice != null) {
            voice.prompt(SerenaSpeech.listeningPrompt());
            voice.mute(ownSpeech || externalSpeech);
        }
    }

    private void say(String text) {
        if (closed || speech == null) return;
        speech.say(this, text);
    }

    /**
     * Limited to this package and to receivers holding the INTERNAL permission; nothing is sent
     * after close.
     */
    private void broadcast(JSONObject data) {
        if (!closed) {
            sendBroadcast(new Intent(EVENT).setPackage(getPackageName())
                    .putExtra("event", data.toString()), INTERNAL);
        }
    }

    /**
     * Copies an asset tree recursively. A path with children is treated as a directory, and
     * anything else is copied as a file in 32 KB chunks.
     */
    private void copyAsset(String asset, File destination) throws IOException {
        String[] children = getAssets().list(asset);
        if (children != null && children.length > 0) {
            if (!destination.isDirectory() && !destination.mkdirs()) {
                throw new IOException("Directory unavailable");
            }
            for (String child : children) copyAsset(asset + "/" + child, new File(destination, child));
            return;
        }
        try (InputStream input = getAssets().open(asset);
             OutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Announces off before closed is set, because broadcast is silent afterwards.
        broadcast(obj("type", "voice", "status", "off", "enabled", prefs.getBoolean("voiceEnabled", true)));
        closed = true;
        running = false;
        interacting = false;
        delivering = false;
        // Clears every handler callback, including the refresh loops and the countdown; anything
        // posted later sees closed.
        ui.removeCallbacksAndMessages(null);
        // Unregistering throws when onCreate stopped before registering, which is ignored.
        try {
            unregisterReceiver(clockChanged);
        } catch (IllegalArgumentException ignored) {
        }
        invalidateRecognition();
        RoomVoice retiringVoice = voice;
        RoomVoice retiringStoppingVoice = stoppingVoice;
        Model retiringModel = model;
        if (retiringVoice != null) retiringVoice.stop();
        if (retiringStoppingVoice != null) retiringStoppingVoice.stop();
        // The model is closed on a separate thread only after both recognizers report stopped, so
        // the main thread does not wait for them.
        new Thread(() -> {
            if (retiringVoice != null) retiringVoice.awaitStopped();
            if (retiringStoppingVoice != null) retiringStoppingVoice.awaitStopped();
            if (retiringModel != null) retiringModel.close();
        }, "voice-close").start();
        if (speech != null) {
            speech.detach(this);
            speech.conversation(false);
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Interrupts the executors' running work and discards their queued tasks.
        worker.shutdownNow();
        network.shutdownNow();
        cloudNetwork.shutdownNow();
        super.onDestroy();
    }
}
