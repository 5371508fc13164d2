/*
 * Static transcript helpers; almost all first pass input through compact, which maps null to ""
 * and strips whitespace and listed punctuation, so matching ignores spacing.
 */
package cn.melroren.roomassistant;

public final class VoiceText {
  private VoiceText() {}

  public static String compact(String s) {
    return s == null ? "" : s.replaceAll("\\s+", "").replaceAll("[，。！？、,.!?]", "");
  }

  public static boolean wake(String s) {
    s = compact(s);
    return s.contains("呼叫前台") || s.contains("前台前台");
  }

  public static boolean wakeFragment(String s) {
    s = compact(s).replace("[unk]", "");
    // An empty remainder is a prefix of both phrases, so a blank or all-[unk] transcript counts as
    // a fragment.
    return "呼叫前台".startsWith(s) || "前台前台".startsWith(s);
  }

  public static String request(String msg) {
    String s = compact(msg).replace("呼叫前台", "").replace("前台前台", "");
    if (s.equals("前台")) return "";
    // The lookahead drops a leading 前台 only before the listed words and keeps those words.
    return s.replaceFirst("^前台(?=拿|送|给|帮|要|毛巾|温水|浴巾|热水|纸巾|果盘)", "");
  }

  public static boolean negative(String s) {
    s = compact(s);
    return s.matches(".*(不要|不用|不需要|别拿|别送|取消|不是|换成|改成).*");
  }

  public static String withoutPromptEcho(String s) {
    // Removes the listed prompt phrases left in the request text.
    return request(s).replaceAll(
      "贵宾您好|贵宾你好|您好贵宾|你好贵宾|有什么可以帮您|有什么可以帮你|有什么帮到您|有什么帮到你|抱歉|刚才没有听清|请您再说一遍|请你再说一遍|已听到您的需求|请在屏幕上核对后发送", "").trim();
  }

  public static boolean requestDuringPrompt(String s) {
    CallIntent intent = CallIntent.parse(s);
    return intent.automatic || intent.cancel || intent.confirm ||
      compact(s).matches(".*(毛巾|浴巾|温水|热水|纸巾|拖鞋|果盘|茶水|前台来|空调|温度|灯光).*");
  }

  public static boolean agree(String first, String second) {
    CallIntent a = CallIntent.parse(first), b = CallIntent.parse(second);
    // && binds tighter than ||, so automatic intents must also share text, while two cancels or
    // two confirms match alone.
    return a.automatic && b.automatic && a.text.equals(b.text) || a.cancel && b.cancel || a.confirm && b.confirm;
  }
}
