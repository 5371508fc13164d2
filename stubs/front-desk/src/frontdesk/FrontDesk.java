package frontdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the shop's front desk, the desktop program on the LAN that the tablet pairs with,
 * polls and sends calls to (HTTP on port 17780). Everything is kept in memory: one room (room-1),
 * its session, the business hours, and a library of 118 short WAV tones made here, the same bytes
 * at every start, that assets/spa-music.json approves. Its cloud recogniser is not configured.
 */
public final class FrontDesk {
    public static final int TRACKS = 118;
    public final String hostId, code;
    /** ticket.create inputs and music status reports, in arrival order. */
    public final List<JSONObject> tickets = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> musicReports = Collections.synchronizedList(new ArrayList<>());
    private final String host;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Set<String> tokens = new HashSet<>();
    private final int[] tones = new int[TRACKS];
    private final List<byte[]> files = new ArrayList<>();
    private final List<String> ids = new ArrayList<>();
    private JSONObject music, session;
    private String open = "14:00", close = "05:00", corrupt = "";
    private long revision = 1, libraryRevision = 1;

    public FrontDesk(String host, int port) throws IOException {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[16];
        random.nextBytes(id);
        hostId = hex(id);
        code = String.format("%06d", random.nextInt(1_000_000));
        this.host = host;
        for (int i = 0; i < TRACKS; i++) tones[i] = 220 + 20 * i;
        build();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            try { handle(exchange); } catch (Exception e) { send(exchange, 500, json("error", "前台内部错误")); }
        });
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    public String url() { return "http://" + host + ":" + server.getAddress().getPort(); }

    public String qrText() {
        return json("type", "melroren-room-pair", "v", 1, "hostId", hostId, "code", code, "roomId", "room-1",
                "name", "1号房平板", "addresses", new JSONArray().put(url())).toString();
    }

    public synchronized void hours(String open, String close) { this.open = open; this.close = close; revision++; }
    /** Every token issued so far becomes unknown, as when the front desk removes the tablet. */
    public synchronized void forgetTokens() { tokens.clear(); }
    /** Track index is then served with one byte flipped (same length); -1 serves every track right. */
    public synchronized void corrupt(int index) { corrupt = index < 0 ? "" : ids.get(index); }
    /** Swaps the last track for another tone, so the approval list no longer matches the library. */
    public synchronized void changeLibrary() { tones[TRACKS - 1] = 3500; libraryRevision++; revision++; build(); }
    public synchronized JSONObject library() { return copy(music); }

    private void build() {
        files.clear();
        ids.clear();
        JSONArray tracks = new JSONArray(), playlists = new JSONArray();
        JSONObject assignments = new JSONObject();
        for (int i = 0; i < TRACKS; i++) {
            byte[] wav = wav(tones[i]);
            String id = sha256(wav);
            files.add(wav);
            ids.add(id);
            tracks.put(json("id", id, "sha256", id, "ext", "wav", "size", wav.length, "name", String.format("SPA轻音乐 %03d", i + 1)));
        }
        for (int p = 0; p < 9; p++) {
            String key = p < 8 ? "p" + (p + 1) : "ambient";
            JSONArray members = new JSONArray();
            for (int i = p; i < TRACKS; i += 9) members.put(ids.get(i));
            String id = UUID.nameUUIDFromBytes(("playlist-" + key).getBytes(StandardCharsets.UTF_8)).toString();
            playlists.put(json("id", id, "name", p < 8 ? "项目" + (p + 1) + "轻音乐" : "环境轻音乐", "trackIds", members));
            try { assignments.put(key, id); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        music = json("id", UUID.nameUUIDFromBytes("spa-library".getBytes(StandardCharsets.UTF_8)).toString(),
                "revision", libraryRevision, "tracks", tracks, "playlists", playlists, "assignments", assignments);
    }

    /** 0.2 s of one sine tone, 8 kHz 8-bit mono PCM. StrictMath keeps the bytes equal on every machine. */
    private static byte[] wav(int hertz) {
        int samples = 1600;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int n = 0; n < samples; n++) b.put((byte) (128 + Math.round(90 * StrictMath.sin(2 * Math.PI * hertz * n / 8000))));
        return b.array();
    }

    private synchronized void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), auth = x.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/health")) { send(x, 200, json("pairingId", hostId, "product", "夜绒房间助手")); return; }
        if (path.equals("/v1/pair")) {
            JSONObject body = body(x);
            if (!code.equals(body.optString("code")) || !hostId.equals(body.optString("hostId", hostId))
                    || !"room-1".equals(body.optString("roomId", "room-1"))) { send(x, 403, json("error", "配对码不正确")); return; }
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            String token = hex(raw);
            tokens.add(token);
            System.out.println("平板已配对: " + body.optString("name"));
            send(x, 200, json("token", token, "roomId", "room-1"));
            return;
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(x, 401, json("error", "平板未配对或配对已失效")); return; }
        if (path.equals("/v1/state")) {
            String query = x.getRequestURI().getQuery();
            if (query != null && query.equals("revision=" + revision)) { x.sendResponseHeaders(204, -1); x.close(); return; }
            send(x, 200, json("ok", true, "revision", revision, "room", room(),
                    "settings", json("businessHours", json("open", open, "close", close)), "music", music));
        } else if (path.equals("/v1/command")) {
            command(x, body(x));
        } else if (path.equals("/v1/music/status")) {
            JSONObject report = body(x);
            musicReports.add(report);
            System.out.println("音乐同步: " + report);
            send(x, 200, json("ok", true));
        } else if (path.startsWith("/v1/music/")) {
            String id = path.substring(10);
            int i = ids.indexOf(id);
            if (i >= 0) {
                byte[] bytes = files.get(i).clone();
                if (id.equals(corrupt)) bytes[bytes.length - 1] ^= 1;
                x.getResponseHeaders().set("Content-Type", "audio/wav");
                x.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
                return;
            }
            send(x, 404, json("error", "没有这首音乐"));
        } else if (path.equals("/v1/voice/status")) {
            send(x, 200, json("enabled", false));
        } else if (path.equals("/v1/voice/recognize")) {
            send(x, 503, json("error", "前台未配置云端语音识别"));
        } else send(x, 404, json("error", "没有这个接口"));
    }

    private void command(HttpExchange x, JSONObject body) throws Exception {
        String action = body.optString("action");
        String projectId = body.optString("projectId");
        Object enabled = body.opt("enabled");
        JSONObject input = body.optJSONObject("input");
        switch (action) {
            case "session.start":
                if (!projectId.matches("p[1-8]")) { send(x, 400, json("error", "项目无效")); return; }
                session = json("status", "running", "projectId", projectId, "musicDisabled", false);
                break;
            case "session.end": session = null; break;
            case "session.music":
                if (session == null) { send(x, 400, json("error", "房间当前没有进行中的服务")); return; }
                if (!(enabled instanceof Boolean)) { send(x, 400, json("error", "音乐开关无效")); return; }
                session.put("musicDisabled", !(Boolean) enabled);
                break;
            case "ticket.create":
                if (input == null || input.optString("requestId").isEmpty() || input.optString("message").isEmpty()) {
                    send(x, 400, json("error", "呼叫内容无效")); return; }
                tickets.add(input);
                System.out.println("房间呼叫: " + input);
                send(x, 200, json("ok", true));
                return;
            default: send(x, 400, json("error", "不支持的操作")); return;
        }
        revision++;
        send(x, 200, json("ok", true, "room", room()));
    }

    private JSONObject room() { return json("id", "room-1", "name", "1号房", "session", session == null ? JSONObject.NULL : copy(session)); }

    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static JSONObject body(HttpExchange x) throws IOException {
        String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try { return new JSONObject(text); } catch (Exception e) { return new JSONObject(); }
    }

    private static void send(HttpExchange x, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return o;
    }

    private static String sha256(byte[] bytes) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** Runs alone: FrontDesk [host [port [open close]]], default 127.0.0.1 17780. */
    public static void main(String[] args) throws Exception {
        FrontDesk desk = new FrontDesk(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 17780);
        if (args.length > 3) desk.hours(args[2], args[3]);
        desk.start();
        System.out.println("前台替身: " + desk.url());
        System.out.println("配对码: " + desk.code);
        System.out.println("二维码: " + desk.qrText());
    }
}
