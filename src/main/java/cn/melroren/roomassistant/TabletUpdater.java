/*
 * Checks a fixed HTTPS endpoint for a signed update manifest, downloads and hash-checks the
 * matching APK into app-private storage, and installs it through a PackageInstaller session only
 * while the room counts as idle. A 3-second pulse on the main thread calls tick(), which starts
 * check() on the single worker thread once nothing is busy and nextCheck has passed. check() and
 * restoreReady() publish status, version and progress through volatile fields, then post emit()
 * back to the UI. Installing runs through requestInstall, confirmWithTimeout, stageInstall,
 * commitInstall and installResult. Stale callbacks are dropped by comparing the attempt counter or
 * session id, which cancelInstall and close change.
 */
package cn.melroren.roomassistant;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class TabletUpdater {
    private static final String ENDPOINT = "https://updates.example/android/latest.json";
    /**
     * Delay before the next check after a successful check or restore: 4 hours.
     */
    private static final long CHECK_MS = 4L * 60L * 60L * 1000L;
    /**
     * Delay after a failed check before trying again: 15 minutes.
     */
    private static final long RETRY_MS = 15L * 60L * 1000L;
    /**
     * Short delay used when a check is skipped or interrupted because the room stopped being idle:
     * 30 seconds.
     */
    private static final long WAIT_MS = 30_000L;
    /**
     * Byte cap for the downloaded and cached manifest envelope; read() throws once the text grows
     * past it.
     */
    private static final int MANIFEST_LIMIT = 150_000;
    /**
     * Upper bound accepted for the manifest's size field, 300,000,000 bytes.
     */
    private static final long MAX_PACKAGE_BYTES = 300_000_000L;

    /**
     * Callbacks into the embedding UI. event receives every snapshot built by emit(). confirmIdle
     * gets an action that should run only once idleness is confirmed, and confirmWithTimeout
     * cancels if it has not run within 15 seconds. external gets a confirm and a cancel action
     * before a system screen is opened. restoreLock is called from cancelInstall and from the
     * failing permission-settings paths.
     */
    public interface Host {
        void event(JSONObject event);

        void confirmIdle(Runnable action);

        void external(Runnable confirm, Runnable cancel);

        void restoreLock();
    }

    private final Activity activity;
    private final Host host;
    /**
     * Main-thread handler; the pulse, emits and every callback that changes attempt,
     * installSession or confirmation are posted here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so restoreReady, check and stageInstall run one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Decides idleness from the room observations fed in by observe, disconnected and forget, plus
     * foreground state and time.
     */
    private final IdleUpdatePolicy policy = new IdleUpdatePolicy();
    private final long currentCode;
    private final String currentVersion;
    private volatile boolean foreground;
    private volatile boolean destroyed;
    /**
     * True while restoreReady or check has work on the worker; tick, manualCheck and
     * requestInstall back off while it is set.
     */
    private volatile boolean busy;
    /**
     * Verified manifest that goes with readyApk; check, keepReady and restoreReady set or clear
     * the two together.
     */
    private volatile JSONObject release;
    private File readyApk;
    /**
     * One of idle, checking, current, waiting, downloading, ready, installing, confirmation or
     * error, as set by the methods below.
     */
    private volatile String status = "idle";
    private volatile String error = "";
    private volatile String version = "";
    private volatile int progress;
    /**
     * elapsedRealtime deadline for the next automatic check; zero makes the next check run at
     * once.
     */
    private long nextCheck;
    /**
     * True from the start of staging until a result, cancel or timeout; blocksCommands reports it,
     * and observe cancels an install when someone is present.
     */
    private volatile boolean installing;
    /**
     * Session created by stageInstall, or -1 when there is none; installResult ignores results for
     * any other session.
     */
    private int installSession = -1;
    /**
     * Bumped for each new install try and on every cancel or close; deferred callbacks capture it
     * and do nothing when it no longer matches.
     */
    private int attempt;
    /**
     * System confirmation Intent handed back with STATUS_PENDING_USER_ACTION, held until
     * requestInstall launches it.
     */
    private Intent confirmation;

    /**
     * Reposts itself every 3 seconds until destroyed; close also removes it with all other pending
     * callbacks.
     */
    private final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            tick();
            ui.postDelayed(this, 3000);
        }
    };

    /**
     * Reads the installed version, then abandons a session id persisted by commitInstall in an
     * earlier run, so an install left uncommitted or unresolved does not linger. The weak
     * reference lets InstallResultReceiver reach this instance without keeping the Activity alive.
     * restoreReady runs before the first pulse and sets busy, so tick waits for the cached update
     * to be checked.
     */
    public TabletUpdater(Activity activity, Host host) throws Exception {
        this.activity = activity;
        this.host = host;
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        currentCode = code(info);
        currentVersion = info.versionName;
        SharedPreferences storedInstall = InstallResultReceiver.prefs(activity);
        int storedSession = storedInstall.getInt("session", -1);
        if (storedSession >= 0) {
            try {
                activity.getPackageManager().getPackageInstaller().abandonSession(storedSession);
            } catch (Exception ignored) {
                // The installer may already have closed an uncommitted session.
            }
            InstallResultReceiver.clear(activity);
        }
        InstallResultReceiver.active = new WeakReference<>(this);
        restoreReady();
        ui.post(pulse);
    }

    /**
     * Uses the 64-bit version code on API 28 and above, and the older int field below that.
     */
    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Idle needs both: the voice service not busy and the policy allowing updates at this moment.
     */
    private boolean idle() {
        return !VoiceService.busyForUpdate()
                && policy.allowed(foreground, SystemClock.elapsedRealtime());
    }

    /**
     * The policy's reason wins; the voice-call message is returned only when the policy has none,
     * and an empty string means nothing is blocking.
     */
    private String waitReason() {
        String reason = policy.waitReason(foreground, SystemClock.elapsedRealtime());
        if (reason.isEmpty() && VoiceService.busyForUpdate()) {
            return "正在处理语音呼叫，结束后继续更新";
        }
        return reason;
    }

    public boolean hasSnapshot() { return policy.hasSnapshot(); }

    public boolean blocksCommands() { return installing; }

    /**
     * Presence means a room object with a non-null session. For example, {"room":{"session":null}}
     * reports an empty room to the policy, {"unchanged":true} without a room refreshes the last
     * observation, and {"room":{}} counts as disconnected.
     */
    public void observe(JSONObject status) {
        long now = SystemClock.elapsedRealtime();
        JSONObject room = status.optJSONObject("room");
        boolean presence = room != null && room.has("session") && !room.isNull("session");
        if (room != null && room.has("session")) policy.observe(presence, now);
        else if (room == null && status.optBoolean("unchanged")) policy.unchanged(now);
        else policy.disconnected();
        // A person arriving cancels a running or prompt-pending install, and a pending prompt is
        // dropped as soon as the room stops being idle; after that the state is re-emitted and a
        // check may start.
        ui.post(() -> {
            if ((presence && (installing || confirmation != null))
                    || (confirmation != null && !idle())) {
                cancelInstall("");
            }
            emit();
            tick();
        });
    }

    public void disconnected() {
        policy.disconnected();
        ui.post(this::emit);
    }

    public void forget() {
        policy.forget();
        ui.post(this::emit);
    }

    /**
     * Going to the background only marks the policy disconnected; becoming visible re-emits and
     * may start a check at once.
     */
    public void foreground(boolean visible) {
        foreground = visible;
        if (!visible) {
            policy.disconnected();
        } else {
            ui.post(() -> {
                emit();
                tick();
            });
        }
    }

    /**
     * Snapshot of the public update state; automaticInstall is always false, and permissionNeeded
     * mirrors canRequestPackageInstalls. A failing put is swallowed, so a partly filled object can
     * be returned.
     */
    public JSONObject info() {
        JSONObject out = new JSONObject();
        try {
            out.put("status", status);
            out.put("currentVersion", currentVersion);
            out.put("version", version);
            out.put("progress", progress);
            out.put("error", error);
            out.put("idle", idle());
            out.put("waitReason", waitReason());
            out.put("automaticInstall", false);
            out.put("permissionNeeded", !activity.getPackageManager().canRequestPackageInstalls());
        } catch (Exception ignored) {
        }
        return out;
    }

    private void emit() {
        if (destroyed) return;
        JSONObject out = info();
        try {
            out.put("type", "update");
        } catch (Exception ignored) {
        }
        host.event(out);
    }

    /**
     * Automatic checks need nothing running, an idle room, no pending system prompt and an expired
     * nextCheck, in that order.
     */
    private void tick() {
        if (destroyed || busy || installing || !idle()) return;
        if ("confirmation".equals(status)) return;
        if (SystemClock.elapsedRealtime() < nextCheck) return;
        check();
    }

    /**
     * Posted to the UI thread. While something is running it only re-emits; otherwise it clears
     * nextCheck and calls check directly, skipping tick's idle test. The manifest is then fetched
     * even when the room is busy, but check still refuses to download unless idle.
     */
    public void manualCheck() {
        ui.post(() -> {
            if (destroyed) return;
            if (busy || installing || "confirmation".equals(status)) {
                emit();
                return;
            }
            nextCheck = 0;
            check();
        });
    }

    /**
     * The payload string is checked against the bundled public key by UpdateTrust.verifiedPayload,
     * and only the returned text is parsed. Field rules follow: version must look like 1.2.3 (so
     * 1.2 fails), versionCode must be 1 to 999,999,999, size 1 to MAX_PACKAGE_BYTES, and sha256 64
     * lowercase hex digits.
     */
    private JSONObject verifiedRelease(JSONObject envelope) throws Exception {
        String publicKey;
        try (InputStream input = activity.getAssets().open("android-update-public.pem")) {
            publicKey = read(input, 12000);
        }
        JSONObject manifest = new JSONObject(UpdateTrust.verifiedPayload(
                publicKey, envelope.getString("payload"), envelope.getString("signature")));
        if (!"cn.melroren.roomassistant".equals(manifest.optString("product"))
                || !"android".equals(manifest.optString("platform"))
                || !manifest.optString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || manifest.optLong("versionCode") < 1
                || manifest.optLong("versionCode") > 999_999_999L
                || manifest.optLong("size") < 1
                || manifest.optLong("size") > MAX_PACKAGE_BYTES
                || !manifest.optString("sha256").matches("[a-f0-9]{64}")) {
            throw new Exception("更新清单内容无效");
        }
        // The url goes through the same UpdateTrust.downloadUrl check that open() applies to every
        // download address.
        UpdateTrust.downloadUrl(manifest.getString("url"));
        // minSdk defaults to 26 when absent and is enforced only for a newer version, so a
        // manifest for the current or an older build is still accepted and handled as current.
        if (manifest.getLong("versionCode") > currentCode
                && manifest.optInt("minSdk", 26) > Build.VERSION.SDK_INT)
            throw new Exception("新版需要更高版本的安卓系统");
        return manifest;
    }

    /**
     * The whole signed envelope is cached, not just the manifest, so restoreReady can verify the
     * signature again after a restart.
     */
    private AtomicFile cachedEnvelope() {
        return new AtomicFile(new File(activity.getFilesDir(), "updates/ready.json"));
    }

    /**
     * Naming by versionCode and hash, such as updates/42-<sha256>.apk, keeps a manifest with a
     * different hash from reusing another build's file.
     */
    private File apkFile(JSONObject manifest) throws Exception {
        return new File(activity.getFilesDir(), "updates/" + manifest.getLong("versionCode")
                + "-" + manifest.getString("sha256") + ".apk");
    }

    /**
     * finishWrite replaces the old file in one step; failWrite discards the partial write and
     * keeps the previous content.
     */
    private void saveEnvelope(JSONObject envelope) throws Exception {
        AtomicFile file = cachedEnvelope();
        FileOutputStream out = file.startWrite();
        try {
            out.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * Runs once at construction. Any failure, including a missing file, a bad signature, a stale
     * version or an APK that no longer verifies, deletes the cached envelope so it is not tried
     * again. On success the update is ready without a network call, and the next check waits
     * CHECK_MS.
     */
    private void restoreReady() {
        busy = true;
        worker.execute(() -> {
            try {
                AtomicFile cached = cachedEnvelope();
                String text = read(cached.openRead(), MANIFEST_LIMIT);
                JSONObject manifest = verifiedRelease(new JSONObject(text));
                if (manifest.getLong("versionCode") <= currentCode)
                    throw new Exception("本地更新已过期");
                File apk = apkFile(manifest);
                verifyApk(apk, manifest);
                // After close the result is dropped, but finally still clears busy and posts an
                // emit, which emit ignores once destroyed.
                if (destroyed) return;
                release = manifest;
                readyApk = apk;
                version = manifest.getString("version");
                status = "ready";
                progress = 100;
                nextCheck = SystemClock.elapsedRealtime() + CHECK_MS;
            } catch (Exception ignored) {
                if (!destroyed) cachedEnvelope().delete();
            } finally {
                busy = false;
                ui.post(() -> {
                    emit();
                    tick();
                });
            }
        });
    }

    /**
     * Called after a failed or interrupted check to keep an earlier ready update. The APK is
     * re-verified first; if it fails, the ready state and cached envelope are dropped and the
     * caller reports waiting or error instead.
     */
    private boolean keepReady(JSONObject manifest, File apk) {
        if (destroyed) return false;
        try {
            verifyApk(apk, manifest);
            release = manifest;
            readyApk = apk;
            version = manifest.getString("version");
            progress = 100;
            return true;
        } catch (Exception ignored) {
            release = null;
            readyApk = null;
            version = "";
            cachedEnvelope().delete();
            return false;
        }
    }

    /**
     * The previous ready state is captured on the calling thread before the worker starts, so a
     * failure can fall back to it.
     */
    private void check() {
        JSONObject previousRelease = release;
        File previousApk = readyApk;
        boolean hadReady = "ready".equals(status) && previousRelease != null && previousApk != null;
        busy = true;
        status = "checking";
        error = "";
        emit();
        worker.execute(() -> {
            try {
                JSONObject envelope = new JSONObject(read(
                        open(ENDPOINT), MANIFEST_LIMIT));
                JSONObject manifest = verifiedRelease(envelope);
                if (destroyed) return;
                // A manifest that is not newer, such as code 41 while 41 is installed, clears any
                // ready update and its cached envelope.
                if (manifest.getLong("versionCode") <= currentCode) {
                    status = "current";
                    release = null;
                    readyApk = null;
                    version = "";
                    cachedEnvelope().delete();
                    nextCheck = SystemClock.elapsedRealtime() + CHECK_MS;
                    return;
                }
                // Example: installed 41, manifest 42, room busy. Status becomes waiting, version
                // shows the new version, and tick retries after 30 seconds. An update already
                // downloaded stays ready.
                if (!idle()) {
                    status = hadReady ? "ready" : "waiting";
                    if (!hadReady) version = manifest.getString("version");
                    nextCheck = SystemClock.elapsedRealtime() + WAIT_MS;
                    return;
                }
                File apk = download(manifest);
                // Throwing here sends close-time results to the interrupted branch, so the
                // envelope is not saved for a finished download.
                if (destroyed) throw new InterruptedException();
                // The envelope is written only after download returned a verified file, so the
                // cache does not point at an APK that failed.
                saveEnvelope(envelope);
                release = manifest;
                readyApk = apk;
                version = manifest.getString("version");
                status = "ready";
                progress = 100;
                error = "";
                nextCheck = SystemClock.elapsedRealtime() + CHECK_MS;
            } catch (InterruptedException ignored) {
                // Interruptions come from losing idleness or from close; they are not shown as
                // errors and retry after WAIT_MS.
                status = hadReady && keepReady(previousRelease, previousApk) ? "ready" : "waiting";
                error = "";
                nextCheck = SystemClock.elapsedRealtime() + WAIT_MS;
            } catch (Exception e) {
                // Any other failure keeps a still-valid earlier update as ready; otherwise it
                // shows the exception message, or a generic one when the message is null, and
                // retries after RETRY_MS.
                status = hadReady && keepReady(previousRelease, previousApk) ? "ready" : "error";
                error = e.getMessage() == null ? "暂时无法检查更新" : e.getMessage();
                nextCheck = SystemClock.elapsedRealtime() + RETRY_MS;
            } finally {
                busy = false;
                ui.post(() -> {
                    emit();
                    tick();
                });
            }
        });
    }

    /**
     * Redirects are not followed, so a 3xx answer fails the HTTP_OK test instead of leading to
     * another address. The returned stream disconnects the connection when closed, and every
     * failure before that disconnects at once.
     */
    private InputStream open(String value) throws Exception {
        // The manifest endpoint is fixed; any other address must pass the download URL check.
        if (!ENDPOINT.equals(value)) UpdateTrust.downloadUrl(value);
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("更新服务器暂时不可用");
            return new FilterInputStream(connection.getInputStream()) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }
    }

    /**
     * Closes the input in all cases. The size test runs after each chunk of up to 8192 bytes: with
     * a limit of 150,000, exactly 150,000 bytes pass and 150,001 throw.
     */
    private static String read(InputStream input, int limit) throws Exception {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                if (output.size() > limit) throw new IOException("更新资料过大");
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Refuses to start unless idle. A file already at the final name is reused when it still
     * verifies and is deleted otherwise. New bytes go to a .part file that is renamed only after
     * size, hash and identity pass, and any leftover part file is removed in finally.
     */
    private File download(JSONObject manifest) throws Exception {
        if (!idle() || destroyed) throw new InterruptedException();
        File directory = new File(activity.getFilesDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法保存更新文件");
        File file = apkFile(manifest);
        if (file.isFile()) {
            try {
                verifyApk(file, manifest);
                return file;
            } catch (Exception ignored) {
                if (!file.delete()) throw new IOException("无法替换旧更新文件");
            }
        }
        File partial = new File(directory, manifest.getLong("versionCode") + ".part");
        // These fields are written from the worker thread; the posted emit reads them on the UI
        // thread.
        status = "downloading";
        progress = 0;
        ui.post(this::emit);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = open(manifest.getString("url"));
                 OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                long lastReport = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Each chunk checks close and idleness, so someone entering the room aborts
                    // the download through the interrupted path in check.
                    if (destroyed || !idle()) throw new InterruptedException();
                    total += count;
                    // Stopping as soon as the running total passes the manifest size caps how much
                    // a wrong or endless response can write.
                    if (total > manifest.getLong("size")) throw new IOException("更新文件大小不符");
                    output.write(buffer, 0, count);
                    digest.update(buffer, 0, count);
                    // Long arithmetic avoids overflow: at 300,000,000 bytes, total times 100 is
                    // about 3e10. Example: 5,000,000 of 20,000,000 bytes gives 25.
                    progress = (int) (total * 100 / manifest.getLong("size"));
                    // UI updates are limited to about one per second, whatever the chunk rate.
                    if (SystemClock.elapsedRealtime() - lastReport > 1000L) {
                        lastReport = SystemClock.elapsedRealtime();
                        ui.post(this::emit);
                    }
                }
            }
            // The exact total must match, since a short response ends the loop without error.
            if (total != manifest.getLong("size")
                    || !UpdateTrust.hex(digest.digest()).equals(manifest.getString("sha256")))
                throw new IOException("更新文件完整性校验失败");
            verifyApk(partial, manifest);
            if (!partial.renameTo(file)) throw new IOException("无法保存更新包");
            return file;
        } finally {
            if (partial.isFile()) partial.delete();
        }
    }

    /**
     * Checked in order: exact length, SHA-256 of the whole file, then ApkUpdateIdentity.verify
     * with the package name and both version codes. Any exception fails verification the same way.
     */
    private void verifyApk(File file, JSONObject manifest) throws Exception {
        if (file.length() != manifest.getLong("size")) throw new Exception("更新包大小不符");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        if (!UpdateTrust.hex(digest.digest()).equals(manifest.getString("sha256")))
            throw new Exception("更新包校验失败");
        ApkUpdateIdentity.verify(
                activity.getPackageManager(), activity.getPackageName(), file,
                currentCode, manifest.getLong("versionCode"));
    }

    /**
     * Ignored unless confirmed and nothing else is running. With a system prompt pending, it
     * relaunches that prompt. Without install permission, it opens the unknown-sources settings
     * screen. Without a ready update it falls back to manualCheck. Otherwise it stages the ready
     * APK after one more idle confirmation.
     */
    public void requestInstall(boolean confirmed) {
        if (!confirmed || busy || installing || destroyed) return;
        if (!idle()) {
            error = "服务进行中或前台未连接，空闲后再安装";
            emit();
            return;
        }
        if (confirmation != null) {
            if (confirmed) {
                // installing is set before leaving for the prompt, so tick stays quiet and a
                // person arriving in observe cancels the attempt.
                installing = true;
                int scheduledAttempt = ++attempt;
                host.external(() -> confirmWithTimeout(scheduledAttempt, () -> {
                    if (destroyed || scheduledAttempt != attempt || !idle()) {
                        cancelInstall("");
                        return;
                    }
                    try {
                        Intent prompt = confirmation;
                        // The prompt is taken before starting it so it cannot be launched twice;
                        // installSession stays set so the final result still matches.
                        confirmation = null;
                        status = "installing";
                        emit();
                        activity.startActivity(prompt);
                        // A new 2-minute watch starts because installResult cleared installing
                        // when it stored the prompt.
                        watchInstall(scheduledAttempt);
                    } catch (Exception e) {
                        cancelInstall("无法打开系统安装确认，请重试");
                    }
                }), () -> {
                    if (!destroyed && scheduledAttempt == attempt) {
                        cancelInstall("安装已取消，空闲时可再试");
                    }
                });
            }
            return;
        }
        if (!"ready".equals(status) || readyApk == null || release == null) {
            manualCheck();
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            if (confirmed) {
                // attempt is reused, not incremented, so this path starts no new install. Any
                // cancelInstall during the confirmation still voids it, and the 15-second timeout
                // still applies.
                int scheduledAttempt = attempt;
                host.external(() -> confirmWithTimeout(scheduledAttempt, () -> {
                    if (destroyed || !idle()) {
                        host.restoreLock();
                        return;
                    }
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e) {
                        host.restoreLock();
                        error = "请在安卓设置中允许房间助手安装更新";
                        emit();
                    }
                }), () -> {});
            }
            return;
        }
        // Set before the idle confirmation so tick and manualCheck do not start a check while
        // staging is pending.
        installing = true;
        status = "installing";
        error = "";
        emit();
        int scheduledAttempt = ++attempt;
        confirmWithTimeout(scheduledAttempt, () -> {
            if (destroyed || !idle() || readyApk == null) {
                cancelInstall("");
            } else {
                stageInstall(scheduledAttempt, readyApk, release);
            }
        });
    }

    /**
     * The one-element array lets the delayed timeout see whether the confirmed action ran. If it
     * has not run within 15 seconds and the attempt is unchanged, the install is cancelled. An
     * action arriving after a cancel finds a different attempt and does nothing.
     */
    private void confirmWithTimeout(int scheduledAttempt, Runnable onConfirmed) {
        boolean[] responded = new boolean[1];
        host.confirmIdle(() -> {
            if (destroyed || scheduledAttempt != attempt) return;
            responded[0] = true;
            onConfirmed.run();
        });
        ui.postDelayed(() -> {
            if (!responded[0] && scheduledAttempt == attempt && !destroyed)
                cancelInstall("连接前台后可重试更新");
        }, 15_000);
    }

    /**
     * Runs on the worker. It re-verifies the APK, creates a full-install session for this package
     * that needs user action on API 31 and above, and copies the file in while checking idleness
     * per chunk. Back on the UI thread it records the session and asks for one more idle
     * confirmation before committing. Failures abandon the session, and the message is empty for
     * interruptions.
     */
    private void stageInstall(int scheduledAttempt, File file, JSONObject manifest) {
        worker.execute(() -> {
            int session = -1;
            Exception failure = null;
            try {
                verifyApk(file, manifest);
                if (destroyed || !idle()) throw new InterruptedException();
                PackageInstaller installer =
                        activity.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                params.setSize(file.length());
                if (Build.VERSION.SDK_INT >= 31) {
                    params.setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                session = installer.createSession(params);
                try (PackageInstaller.Session writer = installer.openSession(session);
                     InputStream input = new FileInputStream(file);
                     OutputStream output = writer.openWrite("base.apk", 0, file.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (destroyed || !idle()) throw new InterruptedException();
                        output.write(buffer, 0, count);
                    }
                    writer.fsync(output);
                }
                int preparedSession = session;
                ui.post(() -> {
                    // A stale or interrupted hand-off abandons the written session, but cancels
                    // only if no newer attempt has started.
                    if (destroyed || scheduledAttempt != attempt || !idle()) {
                        abandon(preparedSession);
                        if (scheduledAttempt == attempt) cancelInstall("");
                        return;
                    }
                    installSession = preparedSession;
                    confirmWithTimeout(scheduledAttempt,
                            () -> commitInstall(scheduledAttempt, preparedSession));
                });
                return;
            } catch (Exception e) {
                if (session >= 0) abandon(session);
                failure = e;
            }
            Exception error = failure;
            ui.post(() -> {
                if (scheduledAttempt != attempt) return;
                cancelInstall(error instanceof InterruptedException
                        ? "" : "更新安装准备失败，可稍后重试");
            });
        });
    }

    /**
     * The session id and a random nonce are stored with commit(), which writes synchronously,
     * before the session is committed. A crash in between still leaves the id for the constructor
     * to abandon.
     */
    private void commitInstall(int scheduledAttempt, int session) {
        if (destroyed || scheduledAttempt != attempt || !idle()) {
            abandon(session);
            if (scheduledAttempt == attempt) cancelInstall("");
            return;
        }
        try {
            String nonce = UUID.randomUUID().toString();
            if (!InstallResultReceiver.prefs(activity).edit()
                    .putInt("session", session)
                    .putString("nonce", nonce)
                    .commit())
                throw new IOException("无法保存安装状态");
            // The nonce in the data URI makes each callback Intent distinct, and the session id is
            // used as the PendingIntent request code.
            Intent callback = new Intent(activity, InstallResultReceiver.class)
                    .setAction(activity.getPackageName() + ".INSTALL_RESULT")
                    .setData(Uri.parse("melroren-update://install/" + nonce));
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and above the broadcast must be mutable so the installer can add its
                // status extras.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent target = PendingIntent.getBroadcast(
                    activity, session, callback, flags);
            try (PackageInstaller.Session writer = activity.getPackageManager()
                    .getPackageInstaller().openSession(session)) {
                writer.commit(target.getIntentSender());
            }
            watchInstall(scheduledAttempt);
        } catch (Exception e) {
            cancelInstall("系统暂时无法安装更新，请重试");
        }
    }

    /**
     * Cancels an attempt still marked installing after 2 minutes. A pending user-action result
     * clears installing, so the watch then does nothing until a new watch starts.
     */
    private void watchInstall(int scheduledAttempt) {
        ui.postDelayed(() -> {
            if (scheduledAttempt == attempt && !destroyed && installing)
                cancelInstall("系统安装尚未完成，请稍后重试");
        }, 120_000);
    }

    /**
     * Work is posted to the UI thread; results for any session other than installSession are
     * ignored. Pending user action stores the prompt for the next requestInstall, and success
     * clears all install state. Any other code cancels, and an aborted install gets the retry
     * message.
     */
    void installResult(int session, int code, Intent result) {
        ui.post(() -> {
            if (destroyed || session != installSession) return;
            if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent prompt = result.getParcelableExtra(Intent.EXTRA_INTENT);
                if (prompt == null) {
                    cancelInstall("系统未返回安装确认，请重试");
                    return;
                }
                confirmation = prompt;
                installing = false;
                status = "confirmation";
                error = "";
                emit();
                return;
            }
            if (code == PackageInstaller.STATUS_SUCCESS) {
                installSession = -1;
                installing = false;
                confirmation = null;
                status = "current";
                InstallResultReceiver.clear(activity);
                emit();
                return;
            }
            cancelInstall(code == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? "安装已取消，空闲时可再试"
                    : "系统未完成安装，请检查空间或稍后重试");
        });
    }

    /**
     * Failures are ignored because the session may already be committed, abandoned or gone.
     */
    private void abandon(int session) {
        try {
            activity.getPackageManager().getPackageInstaller().abandonSession(session);
        } catch (Exception ignored) {
            // Already committed or closed by the system.
        }
    }

    /**
     * Bumping attempt voids every timeout and callback still queued. Status falls back to ready
     * while an APK is kept and to waiting otherwise.
     */
    private void cancelInstall(String message) {
        host.restoreLock();
        attempt++;
        if (installSession >= 0) abandon(installSession);
        installSession = -1;
        confirmation = null;
        installing = false;
        InstallResultReceiver.clear(activity);
        status = readyApk == null ? "waiting" : "ready";
        error = message;
        emit();
    }

    /**
     * Marks the instance destroyed and voids outstanding attempts before abandoning the session.
     * The receiver's weak reference is cleared only when it still points here, so a newer instance
     * keeps its own. All posted callbacks, the pulse included, are removed, and shutdownNow
     * interrupts the worker and drops queued tasks.
     */
    public void close() {
        destroyed = true;
        foreground = false;
        attempt++;
        if (installSession >= 0) abandon(installSession);
        if (InstallResultReceiver.active.get() == this) InstallResultReceiver.active.clear();
        ui.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }
}
