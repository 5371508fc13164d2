/*
 * Keeps an on-device copy of a music library described by a JSON manifest. observe takes room and
 * library updates and validates the library. When the room is idle and the library's sorted
 * id:size fingerprint matches the bundled approval asset, a single worker thread downloads and
 * SHA-256-checks each track, then atomically replaces catalog.json. A change of generation, token,
 * busy or closed aborts an in-flight sync through guard. Progress goes to host.event on every
 * publish and to host.report on a separate thread. info and playlist expose the active library
 * only while active and pending both pass approval and share id and revision.
 */
package cn.melroren.roomassistant;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** SPA音乐库清单、离线下载、配额管理和项目歌单分配。 */
final class MusicCache {
    /**
     * Callbacks from the owner: base is the server root for downloads, token is the bearer
     * credential that guard re-checks during a sync, report runs on the reporter thread, ready
     * follows a committed manifest, and event receives every progress snapshot.
     */
    interface Host { String base() throws Exception; String token(); void report(JSONObject info) throws Exception; void ready(); void event(JSONObject info); }
    /**
     * Per-track cap of 512 MiB and whole-library cap of 12 GiB, both enforced in validate.
     */
    private static final long MAX_FILE = 512L * 1024 * 1024, MAX_TOTAL = 12L * 1024 * 1024 * 1024;
    /**
     * 穿戴SPA专用118首轻音乐锁：批准的曲目数量，以及排序后“id:size”列表的SHA-256摘要。
     */
    private JSONObject approval = new JSONObject();
    private final Host host;
    private final File directory;
    private final File manifest;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService reporter = Executors.newSingleThreadExecutor();
    /**
     * active is the last committed manifest, pending is the latest validated manifest (null until
     * one is known or after forget), and lastInfo is the most recent progress snapshot.
     */
    private volatile JSONObject active = new JSONObject(), pending = null, lastInfo = new JSONObject();
    /** 默认为忙，直到房态确认空闲。 */
    private volatile boolean busy = true;
    /**
     * running lets observe start at most one sync at a time; closed is set only by close and is
     * never cleared.
     */
    private volatile boolean running = false, closed = false;
    /**
     * Bumped by forget and close; a sync captures it at start, and guard aborts the sync once the
     * value differs.
     */
    private volatile int generation = 0;
    /**
     * retryAt is the earliest time a new sync may start after a failure; lastReport throttles
     * host.report.
     */
    private long retryAt = 0, lastReport = 0;

    /**
     * If the approval asset is unreadable, approval stays empty and approved always fails.
     * catalog.json is restored only if it is under 500000 bytes, passes validate, matches the
     * approval, and every listed file has exactly its declared size; otherwise active stays empty
     * and pending stays null.
     */
    MusicCache(Context context, Host host) {
        try (InputStream input = context.getAssets().open("spa-music.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int size;
            while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
            approval = new JSONObject(output.toString("UTF-8"));
        } catch (Exception ignored) {}
        this.host = host;
        directory = new File(context.getFilesDir(), "music-cache");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        manifest = new File(directory, "catalog.json");
        try {
            byte[] bytes = Files.readAllBytes(manifest.toPath());
            if (bytes.length > 500000) throw new IOException();
            JSONObject music = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            validate(music);
            JSONArray tracks = music.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                if (file(track).length() != track.getLong("size")) throw new IOException();
            }
            if (approved(music)) { active = music; pending = music; }
        } catch (Exception ignored) {}
    }

    /**
     * Builds a JSONObject from alternating key/value arguments; keys must be Strings, and a
     * failing put leaves the result partial rather than throwing.
     */
    private static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]); }
        catch (Exception ignored) {}
        return result;
    }

    private static void validate(JSONObject music) throws Exception {
        List<String> ids = new ArrayList<>();
        // The library id allows up to 40 lowercase hex or dash characters, and revision must be
        // non-negative.
        if (!music.optString("id").matches("[a-f0-9-]{0,40}") || music.getLong("revision") < 0) throw new IOException("音乐库版本无效");
        JSONArray tracks = music.getJSONArray("tracks"), playlists = music.getJSONArray("playlists");
        if (tracks.length() > 200 || playlists.length() > 50) throw new IOException("音乐库过大");
        long total = 0;
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            String id = track.getString("id");
            long size = track.getLong("size");
            // Each track id must be a unique 64-hex string equal to its sha256, with an allowed
            // extension, a size from 13 bytes up to MAX_FILE, and a name of at most 100
            // characters.
            if (!id.matches("[a-f0-9]{64}") || !id.equals(track.getString("sha256")) || ids.contains(id)
                    || !track.getString("ext").matches("mp3|m4a|wav|ogg|flac") || size <= 12 || size > MAX_FILE
                    || track.getString("name").length() > 100) throw new IOException("音乐文件信息无效");
            ids.add(id); total += size;
        }
        if (total > MAX_TOTAL) throw new IOException("音乐库超过 12 GB");
        Set<String> playlistIds = new HashSet<>();
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.getJSONObject(i);
            // Playlist ids must be 36 hex or dash characters and unique; each playlist needs 1 to
            // 200 distinct track ids, all of them present in the track list.
            if (!playlist.getString("id").matches("[a-f0-9-]{36}") || !playlistIds.add(playlist.getString("id")))
                throw new IOException("歌单无效");
            JSONArray items = playlist.getJSONArray("trackIds");
            Set<String> seen = new HashSet<>();
            if (items.length() == 0 || items.length() > 200) throw new IOException("歌单为空");
            for (int j = 0; j < items.length(); j++) if (!ids.contains(items.getString(j)) || !seen.add(items.getString(j)))
                throw new IOException("歌单中的音乐无效");
        }
        JSONObject assignments = music.getJSONObject("assignments");
        // Assignment keys are limited to p1 through p8 and ambient, and each must name an existing
        // playlist.
        for (Iterator<String> it = assignments.keys(); it.hasNext();) { String key = it.next();
            if (!key.matches("p[1-8]|ambient") || !playlistIds.contains(assignments.getString(key))) throw new IOException("项目音乐无效"); }
    }

    /** 按排序后的“音乐ID:文件大小”计算指纹，需与批准清单完全匹配。 */
    private boolean approved(JSONObject music) {
        try {
            JSONArray tracks = music.getJSONArray("tracks");
            // The count check short-circuits before hashing; any missing field in either object
            // throws and returns false.
            if (tracks.length() != approval.getInt("trackCount")) return false;
            List<String> encoded = new ArrayList<>();
            for (int index = 0; index < tracks.length(); index++) {
                JSONObject track = tracks.getJSONObject(index);
                encoded.add(track.getString("id") + ':' + track.getLong("size"));
            }
            // Sorting makes the fingerprint independent of track order, so tracks listed as b…:20
            // then a…:10 both hash as "a…:10\nb…:20".
            Collections.sort(encoded);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", encoded).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // value & 0xff maps the signed byte to 0–255 so it prints as two hex digits, e.g. -1
            // becomes ff.
            for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return builder.toString().equals(approval.getString("sha256"));
        } catch (Exception ignored) { return false; }
    }

    /**
     * A pending change of id or revision hides the library from info and playlist until the worker
     * commits it.
     */
    private boolean playable() { return approved(active) && approved(pending) && same(active, pending); }

    /**
     * Runs on each state update: it may change busy and pending, then publishes error, current or
     * waiting, or starts one sync. Synchronization keeps these checks from interleaving with the
     * worker's commit block.
     */
    synchronized void observe(JSONObject data) {
        JSONObject room = data.optJSONObject("room");
        // A non-null session means the room is occupied; busy blocks new syncs and makes guard and
        // digest abort a running one.
        if (room != null) busy = !room.isNull("session");
        if (data.has("music")) {
            try {
                JSONObject next = data.getJSONObject("music"); validate(next);
                // 保存副本作为待同步清单。
                this.pending = new JSONObject(next.toString());
            } catch (Exception error) {
                // An invalid library sets pending to an empty object, which never passes approved,
                // so nothing is served or downloaded until a valid library arrives.
                this.pending = new JSONObject();
                lastInfo = object("status", "error", "error", error.getMessage());
                host.event(object("type", "music-library", "info", lastInfo)); return;
            }
        }
        if (pending == null || closed || running) return;
        // 清单与批准摘要不一致时不下载。
        if (!approved(pending)) {
            publish("error", 0, "仅播放指定118首SPA轻音乐，当前曲库未准备完整，保持静音"); return; }
        if (same(active, pending)) {
            publish("current", pending.optJSONArray("tracks").length(), "");
            return;
        } if (busy) { publish("waiting", 0, ""); return; }
        // Within 30 seconds of a failure, calls return silently without publishing.
        if (System.currentTimeMillis() < retryAt) return;
        // The manifest, generation and token are captured so guard can detect any change to them
        // during the sync.
        JSONObject wanted = pending; int start = generation; String token = host.token(); running = true;
        // An InterruptedException from guard or digest publishes waiting with no retry delay. Any
        // other exception sets a 30 second retry delay and publishes the error. running is cleared
        // on every exit.
        worker.execute(() -> {
            try {
                String base = host.base(); JSONArray tracks = wanted.getJSONArray("tracks"); publish("downloading", 0, "");
                for (int i = 0; i < tracks.length(); i++) { guard(start, token); JSONObject track = tracks.getJSONObject(i);
                    File file = file(track);
                    // A file that already has the right size and hash is kept, so a resumed sync
                    // fetches only the missing or corrupt tracks.
                    if (file.length() != track.getLong("size") || !digest(file).equals(track.getString("sha256"))) download(base, token, track, start);
                    publish("downloading", i + 1, "");
                }
                // Holding the lock keeps pending fixed between the same check and the commit; if a
                // newer manifest arrived meanwhile, this result is dropped uncommitted.
                synchronized (MusicCache.this) { guard(start, token);
                    if (!same(wanted, pending)) return;
                    // 先写临时文件并同步到磁盘，再原子替换清单。
                    byte[] bytes = wanted.toString().getBytes(StandardCharsets.UTF_8);
                    File part = new File(directory, "catalog.part");
                    try (FileOutputStream output = new FileOutputStream(part)) { output.write(bytes); output.getFD().sync(); }
                    // With ATOMIC_MOVE, catalog.json always holds either the old or the new
                    // manifest, never a partial write.
                    Files.move(part.toPath(), manifest.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    active = wanted; retryAt = 0; }
                host.ready(); publish("current", tracks.length(), "");
                // Deletes track-shaped files that the new manifest does not name; the pattern
                // spares catalog.json and .part files, and each file is skipped while the room is
                // busy.
                Set<String> keep = new HashSet<>(); for (int i = 0; i < tracks.length(); i++) keep.add(file(tracks.getJSONObject(i)).getName());
                File[] files = directory.listFiles(); if (files != null) for (File file : files)
                    if (file.getName().matches("[a-f0-9]{64}\\.(mp3|m4a|wav|ogg|flac)") && !keep.contains(file.getName()) && !busy) file.delete();
            } catch (InterruptedException ignored) { publish("waiting", 0, ""); }
            catch (Exception error) { retryAt = System.currentTimeMillis() + 30000; publish("error", 0, error.getMessage() == null ? "音乐同步失败" : error.getMessage()); }
            finally { running = false; }
        });
    }

    /**
     * Track lists are not compared, so two manifests with the same id and revision count as the
     * same library.
     */
    private boolean same(JSONObject left, JSONObject right) { return left != null && right != null && left.has("revision")
            && left.optString("id").equals(right.optString("id")) && left.optLong("revision") == right.optLong("revision"); }
    /**
     * Throws InterruptedException if the cache is closed, the room is busy, forget or close bumped
     * generation, the host token changed, or shutdownNow interrupted the thread.
     */
    private void guard(int start, String token) throws InterruptedException { if (closed || busy || start != generation || !token.equals(host.token()) || Thread.currentThread().isInterrupted()) throw new InterruptedException(); }
    /**
     * Tracks are stored as <sha256>.<ext>, so the file name identifies the content.
     */
    private File file(JSONObject track) throws Exception { return new File(directory, track.getString("id") + '.' + track.getString("ext")); }
    private String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[65536]; int size;
            // closed and busy are checked on every 64 KiB chunk, so hashing a large file stops
            // promptly once the room is occupied.
            while ((size = input.read(buffer)) != -1) { if (closed || busy) throw new InterruptedException(); digest.update(buffer, 0, size); }
        } StringBuilder out = new StringBuilder(); for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Streams one track into <id>.part, checks its length and hash, then renames it into place;
     * the finally block always disconnects and removes any leftover part file.
     */
    private void download(String base, String token, JSONObject info, int start) throws Exception {
        long expected = info.getLong("size");
        // Requires the track size plus 20 MiB of headroom; a 100 MiB track needs 120 MiB free.
        if (directory.getUsableSpace() < expected + 20 * 1024 * 1024) throw new IOException("平板空间不足，请清理后重试");
        File output = file(info), part = new File(directory, info.getString("id") + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/v1/music/" + info.getString("id")).openConnection();
        // Redirects are not followed, so only a 200 from base itself is accepted. Identity
        // encoding keeps Content-Length equal to the byte count checked next.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(10000);
        connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("前台音乐文件不可用，请检查文件或连接");
            }
            if (connection.getContentLengthLong() != expected) throw new IOException("音乐文件大小不符");
            long total = 0; try (InputStream input = connection.getInputStream(); FileOutputStream result = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536]; int size;
                while ((size = input.read(buffer)) != -1) { guard(start, token); total += size;
                    if (total > expected) throw new IOException("音乐文件超出预期大小"); result.write(buffer, 0, size); }
                result.getFD().sync();
            }
            if (total != expected || !digest(part).equals(info.getString("sha256"))) throw new IOException("音乐完整性校验失败，将自动重试");
            // A last guard keeps a cancelled sync from replacing the stored file.
            guard(start, token); Files.move(part.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally { connection.disconnect(); if (part.exists()) //noinspection ResultOfMethodCallIgnored
            part.delete(); }
    }

    /**
     * Each call stores a snapshot describing pending and sends info() to host.event. host.report
     * is queued when more than 4 seconds have passed since the last report, on any error, or when
     * current is published during a running sync.
     */
    private synchronized void publish(String status, int done, String error) {
        if (closed || pending == null) return;
        JSONObject next = pending;
        // 同一音乐库时报告已落盘的 active 版本，否则为 0。
        long syncedRevision = active.optString("id").equals(next.optString("id"))
                ? active.optLong("revision") : 0;
        JSONArray nextTracks = next.optJSONArray("tracks");
        int count = nextTracks == null ? 0 : nextTracks.length();
        // done is clamped to the track count and the error is cut to 150 characters.
        lastInfo = object("libraryId", next.optString("id"), "revision", next.optLong("revision"),
                "syncedRevision", syncedRevision,
                "status", status, "done", Math.min(done, count),
                "total", count, "error", error == null ? "" : error.substring(0, Math.min(150, error.length())));
        host.event(object("type", "music-library", "info", info()));
        if (System.currentTimeMillis() - lastReport > 4000 || status.equals("error") || (status.equals("current") && running)) {
            // copy pins this snapshot before a later publish replaces lastInfo.
            lastReport = System.currentTimeMillis(); JSONObject copy = lastInfo;
            reporter.execute(() -> { if (!closed) try { host.report(copy); } catch (Exception ignored) {} });
        }
    }

    JSONObject info() {
        // The status comes from the latest snapshot; if there is none, it falls back to offline
        // when a playable library exists. The library fields are empty unless the library is
        // playable.
        JSONObject music = playable() ? active : new JSONObject(), progress = lastInfo;
        JSONArray tracks = music.optJSONArray("tracks"); return object("status", progress.optString("status", music.has("revision") ? "offline" : ""),
                "done", progress.optInt("done"), "total", progress.optInt("total"), "error", progress.optString("error"),
                "availableCount", tracks == null ? 0 : tracks.length(), "activeAssignments", music.optJSONObject("assignments"), "playlists", music.optJSONArray("playlists"));
    }

    JSONArray playlist(String assignment) {
        // Keys p1 through p8 and ambient each get every active track as a path, id and name; any
        // other key or an unplayable state returns an empty array.
        JSONArray result = new JSONArray(); if (!assignment.matches("p[1-8]|ambient") || !playable()) return result;
        try { JSONArray tracks = active.getJSONArray("tracks"); for (int i = 0; i < tracks.length(); i++) { JSONObject track = tracks.getJSONObject(i);
            result.put(object("path", file(track).getAbsolutePath(), "id", track.getString("id"), "name", track.getString("name"), "playlist", "SPA轻音乐"));
        } } catch (Exception ignored) {} return result;
    }
    /**
     * Bumping generation aborts a running sync at its next guard; downloaded tracks stay on disk
     * until a later commit's cleanup.
     */
    synchronized void forget() { generation++; pending = null; active = new JSONObject(); lastInfo = new JSONObject(); manifest.delete(); retryAt = 0; }
    /**
     * close is permanent: publish and new syncs stop, and shutdownNow interrupts the worker, which
     * guard detects.
     */
    synchronized void close() { closed = true; generation++; worker.shutdownNow(); reporter.shutdownNow(); }
}
