/*
 * Decides when a wake needs a fallback reply: begin arms it only when hasDetail, heard disarms it
 * on real request content, and silence fires once when complete or 1800 ms after begin.
 */
package cn.melroren.roomassistant;

public final class WakeReplyPolicy {
  private boolean pending;
  private long fallbackAt;

  public void begin(long now, boolean hasDetail) {
    pending = hasDetail;
    fallbackAt = now + 1800;
  }

  public void heard(String transcript) {
    if (VoiceText.wakeFragment(transcript) || VoiceText.request(transcript).replace("[unk]", "").isEmpty()) return;
    pending = false;
  }

  public boolean silence(long now, boolean complete) {
    if (!pending || (!complete && now < fallbackAt)) return false;
    pending = false;
    return true;
  }

  public void cancel() { pending = false; }
}
