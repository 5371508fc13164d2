/*
 * Sends recorded speech, or makes a status probe when pcm is null, to the paired front desk over
 * plain HTTP and parses the JSON reply. request accepts only a bare private or loopback IPv4
 * origin with a 64-hex-digit token and an even-length audio buffer, then opens one connection,
 * stored in connection so cancel on another thread can disconnect it. Cancellation is checked
 * before connecting, before sending and after reading, and each check throws
 * IOException("Cancelled").
 */
package cn.melroren.roomassistant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class FrontDeskVoiceClient {
    /**
     * Both fields are volatile because cancel runs on a different thread from request.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    void cancel() {
        // cancelled is never cleared, so every later request on this instance throws.
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    JSONObject request(String base, String token, byte[] pcm, String voiceId)
            throws Exception {
        URL trusted = new URL(base);
        String host = trusted.getHost();
        String[] octets = host.split("\\.");
        if (!trusted.getProtocol().equals("http")
                || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
                || trusted.getUserInfo() != null
                || trusted.getQuery() != null || trusted.getRef() != null
                || (!trusted.getPath().isEmpty()
                && !trusted.getPath().equals("/"))
                || octets.length != 4) {
            throw new IOException("Invalid paired host");
        }
        int first = Integer.parseInt(octets[0]);
        int second = Integer.parseInt(octets[1]);
        for (String octet : octets) {
            if (Integer.parseInt(octet) > 255) {
                throw new IOException("Invalid host");
            }
        }
        // Only private or loopback IPv4 hosts with a paired token are accepted.
        if (!((first == 10)
                || (first == 192 && second == 168)
                || (first == 172 && second >= 16
                && second <= 31)
                || first == 127)
                || !token.matches("[a-f0-9]{64}")
                || trusted.getPort() < 1024
                || trusted.getPort() > 65535) {
            throw new IOException("Pairing required");
        }
        // The audio must be an even number of bytes between 3200 and SpeechCapture.MAX_BYTES.
        if (pcm != null && (pcm.length < 3200 || pcm.length > SpeechCapture.MAX_BYTES
                || pcm.length % 2 != 0)) {
            throw new IOException("Invalid PCM");
        }
        if (cancelled) throw new IOException("Cancelled");
        // A trailing slash is removed so the endpoint path joins without a double slash.
        URL url = new URL(base.replaceAll("/$", "")
                + (pcm == null ? "/v1/voice/status" : "/v1/voice/recognize"));
        HttpURLConnection current = (HttpURLConnection) url.openConnection();
        connection = current;
        // Redirects are disabled so the request never leaves the host checked above.
        current.setInstanceFollowRedirects(false);
        current.setConnectTimeout(3000);
        // Recognition gets a longer read timeout than the status probe.
        current.setReadTimeout(pcm == null ? 4000 : 14000);
        current.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (cancelled) throw new IOException("Cancelled");
            if (pcm != null) {
                current.setRequestMethod("POST");
                current.setDoOutput(true);
                // Fixed-length streaming sends the exact body size without buffering the whole
                // request.
                current.setFixedLengthStreamingMode(pcm.length);
                current.setRequestProperty("Content-Type",
                        "application/octet-stream");
                current.setRequestProperty("X-Voice-Id", voiceId);
                try (OutputStream out = current.getOutputStream()) {
                    out.write(pcm);
                }
            }
            if (current.getResponseCode() != 200)
                throw new IOException("Recognition unavailable");
            try (InputStream in = current.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                    // The reply is capped at 16384 bytes; reading stops with an exception once the
                    // total exceeds it.
                    if (body.size() > 16384) {
                        throw new IOException("Response too large");
                    }
                }
                if (cancelled) throw new IOException("Cancelled");
                return new JSONObject(body.toString("UTF-8"));
            }
        } finally {
            // Runs after success or failure, so connection never points at a finished request.
            current.disconnect();
            connection = null;
        }
    }
}
