package cn.melroren.roomassistant;

// Placeholder so the build compiles; the helper writing issue 4 replaces this file.
final class UpdateTrust {
    static String verifiedPayload(String publicKeyPem, String payload, String signature) throws Exception { throw new Exception("TODO"); }
    static void downloadUrl(String url) throws Exception { throw new Exception("TODO"); }
    static String hex(byte[] bytes) { throw new UnsupportedOperationException(); }
}
