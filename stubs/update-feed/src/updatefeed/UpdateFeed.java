// Stands in for the release feed at https://updates.example: serves /android/latest.json, a
// manifest signed with the release key whose public half ships as assets/android-update-public.pem,
// and the APK it names. The APK is built on start from this app's manifest with a higher
// versionCode (aapt, then jarsigner). The hosts file beside it points updates.example here.
package updatefeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public final class UpdateFeed implements AutoCloseable {
  static final Path DIR = Path.of("stubs/update-feed");
  static final String APK_PATH = "/android/room-assistant.apk";
  private static Path built;
  private static long builtCode;
  private static String builtVersion;

  private final HttpsServer server;
  private final byte[] apk;
  private volatile long versionCode = builtCode;
  private volatile String fault;

  private UpdateFeed() throws Exception {
    apk = Files.readAllBytes(built);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(DIR.resolve("server.p12").toFile())) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, "changeit".toCharArray());
    // The default provider: in a Robolectric test that is Conscrypt, once the sandbox is set up,
    // and the JDK's own TLS server then fails on Conscrypt's EC parameters. So start it in a test.
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Builds the APK (once per JVM) and listens on 127.0.0.1:443. */
  public static synchronized UpdateFeed start() throws Exception {
    if (built == null) built = build();
    return new UpdateFeed();
  }

  /** The APK this feed serves, as a tablet would download it. */
  public Path apk() {
    return built;
  }

  /**
   * The next latest.json names this versionCode; fault "signature", "sha256" or "size" spoils that
   * part of it, null serves it intact.
   */
  public void serve(long versionCode, String fault) {
    this.versionCode = versionCode;
    this.fault = fault;
  }

  private static Path build() throws Exception {
    Path out = Files.createDirectories(Path.of("target/update-feed"));
    String manifest = Files.readString(Path.of("src/main/AndroidManifest.xml"))
        .replace("android:foregroundServiceType=\"microphone\"", "");
    builtCode = Long.parseLong(attr(manifest, "versionCode")) + 1;
    String[] name = attr(manifest, "versionName").split("\\.");
    builtVersion = name[0] + "." + (Integer.parseInt(name[1]) + 1) + ".0";
    manifest = manifest
        .replaceFirst("android:versionCode=\"\\d+\"",
            "android:versionCode=\"" + builtCode + "\"")
        .replaceFirst("android:versionName=\"[^\"]*\"",
            "android:versionName=\"" + builtVersion + "\"");
    Files.writeString(out.resolve("AndroidManifest.xml"), manifest);
    run("aapt", "package", "-f", "-M", out.resolve("AndroidManifest.xml").toString(),
        "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-F", out.resolve("unsigned.apk").toString());
    run("jarsigner", "-keystore", DIR.resolve("apk-signing.p12").toString(),
        "-storepass", "changeit", "-signedjar", out.resolve("update.apk").toString(),
        out.resolve("unsigned.apk").toString(), "release");
    return out.resolve("update.apk");
  }

  private static void run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    if (process.waitFor() != 0) throw new IOException(command[0] + " failed: " + output);
  }

  private static String attr(String manifest, String name) {
    Matcher m = Pattern.compile("android:" + name + "=\"([^\"]*)\"").matcher(manifest);
    if (!m.find()) throw new IllegalStateException("no " + name);
    return m.group(1);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      byte[] body;
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/android/latest.json")) body = latest().getBytes(StandardCharsets.UTF_8);
      else if (path.equals(APK_PATH)) body = apk;
      else {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      exchange.close();
    }
  }

  private String latest() throws Exception {
    String spoil = fault;
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    sha.update(apk);
    if ("sha256".equals(spoil)) sha.update((byte) 0);
    String payload = new JSONObject()
        .put("product", "cn.melroren.roomassistant")
        .put("platform", "android")
        .put("version", builtVersion)
        .put("versionCode", versionCode)
        .put("size", "size".equals(spoil) ? apk.length - 1 : apk.length)
        .put("sha256", HexFormat.of().formatHex(sha.digest()))
        .put("url", "https://updates.example" + APK_PATH)
        .put("minSdk", 26)
        .toString();
    String pem = Files.readString(DIR.resolve("release-key.pem"))
        .replaceAll("-----[A-Z ]+-----", "");
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(KeyFactory.getInstance("EC")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem))));
    signer.update(payload.getBytes(StandardCharsets.UTF_8));
    byte[] signature = signer.sign();
    if ("signature".equals(spoil)) signature[signature.length - 1] ^= 1;
    return new JSONObject().put("payload", payload)
        .put("signature", Base64.getEncoder().encodeToString(signature)).toString();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
