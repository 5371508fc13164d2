/*
 * Maps a spoken phrase to a play, pause, next or previous action, and accepts it only when two
 * recognizers agree above their confidence floors.
 */
package cn.melroren.roomassistant;

public final class MusicIntent {
  private MusicIntent() {}

  public static String parse(String text) {
    if (text == null) return "";
    // Whitespace and the listed punctuation are removed and one leading 请 is dropped, then the
    // match must be exact.
    var command = text.replaceAll("[\\s，。！？、,.!?]", "");
    if (command.startsWith("请")) command = command.substring(1);
    return switch (command) {
      case "播放音乐", "继续音乐" -> "play";
      case "暂停音乐" -> "pause";
      case "下一首" -> "next";
      case "上一首" -> "previous";
      default -> "";
    };
  }

  public static String agree(
    String online, double onlineConfidence, String browser, double browserConfidence) {
    var action = parse(online);
    return onlineConfidence >= 0.80
        && browserConfidence >= 0.60
        && !action.isEmpty()
        && action.equals(parse(browser))
      ? action
      : "";
  }
}
