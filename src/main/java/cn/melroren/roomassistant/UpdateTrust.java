package cn.melroren.roomassistant;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Trust rules for the release feed: the manifest signature made with the release key, and the
 * only addresses an APK may be downloaded from.
 */
final class UpdateTrust {
    /**
     * ECDSA P-256 with SHA-256 over the payload's UTF-8 bytes, signature in Base64 (DER). Android
     * 8 verifies this with java.security alone. Any parse or verification failure throws, so an
     * unsigned or altered payload is never returned.
     */
    static String verifiedPayload(String publicKeyPem, String payload, String signature)
            throws Exception {
        boolean valid;
        try {
            String body = publicKeyPem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "");
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(body)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payload.getBytes(StandardCharsets.UTF_8));
            valid = verifier.verify(Base64.getDecoder().decode(signature.trim()));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) throw new Exception("更新清单签名无效");
        return payload;
    }

    /**
     * Only https on the release host's default port, with a path and without user info, query or
     * fragment, so the manifest cannot send the tablet to another server.
     */
    static void downloadUrl(String url) throws Exception {
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (Exception e) {
            throw new Exception("更新下载地址无效");
        }
        if (!"https".equals(parsed.getProtocol())
                || !"updates.example".equals(parsed.getHost())
                || (parsed.getPort() != -1 && parsed.getPort() != 443)
                || parsed.getUserInfo() != null
                || parsed.getQuery() != null
                || parsed.getRef() != null
                || !parsed.getPath().startsWith("/")) {
            throw new Exception("更新下载地址无效");
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(Character.forDigit((value >> 4) & 0xf, 16))
                    .append(Character.forDigit(value & 0xf, 16));
        }
        return out.toString();
    }
}
