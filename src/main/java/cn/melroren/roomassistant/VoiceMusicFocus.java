/*
 * Turns speech transcripts into one-shot hints: key reduces each transcript to a label, and heard
 * returns true only when the same nonempty label arrives twice at least 100 ms apart and at least
 * 6000 ms after the last hint. Once it fires it latches until reset, which 500 ms of empty labels
 * also triggers. lastHint is kept by reset, so the cooldown spans resets.
 */
package cn.melroren.roomassistant;

final class VoiceMusicFocus {
  static final long HOLD_MS = 2200;
  private String candidate = "";
  /**
   * lastHint starts at -6000 so a first hint at now = 0 already passes the cooldown, since 0 -
   * (-6000) = 6000.
   */
  private long began = 0, clearSince = -1, lastHint = -6000;
  private boolean latched;

  boolean heard(String text, long now) {
    String phrase = key(text);
    if (phrase.isEmpty()) {
      if (clearSince < 0) clearSince = now;
      // Example: empty labels at 1000 and 1400 keep the state; one at 1500 resets it.
      if (now - clearSince >= 500) reset();
      return false;
    }
    clearSince = -1;
    if (latched) return false;
    if (!phrase.equals(candidate)) {
      candidate = phrase;
      began = now;
      return false;
    }
    // Example: label seen at 300, again at 350 (too soon, no fire), again at 420 fires.
    if (now - began < 100 || now - lastHint < 6000) return false;
    latched = true;
    lastHint = now;
    return true;
  }

  void reset() {
    candidate = "";
    began = 0;
    clearSince = -1;
    latched = false;
  }

  private static String key(String raw) {
    String text = VoiceText.compact(raw);
    if (text.contains("[unk]") || VoiceText.negative(text)) return "";
    if (text.startsWith("请")) text = text.substring(1);
    if (text.equals("呼叫") || text.equals("呼叫前") || text.startsWith("呼叫前台") ||
        text.equals("前台前") || text.startsWith("前台前台")) return "wake";
    // Matches any prefix of at least two characters, so partial transcripts still count.
    if (text.length() >= 2 && "上一首".startsWith(text)) return "previous";
    if (text.length() >= 2 && "下一首".startsWith(text)) return "next";
    for (String hint : new String[]{"暂停音乐", "播放音乐", "继续音乐"}) {
      if (text.length() >= 3 && hint.startsWith(text)) return hint;
    }
    return "";
  }
}
