/*
 * Turns a spoken or typed guest request into a call intent: a cancel command, a send confirmation,
 * a request left as text for staff, or an automatic item request. parse normalizes the text
 * through VoiceText.request, matches fixed cancel and confirm phrases, sends text with words about
 * payment, changes or refusals to the manual path, then removes known items with quantities from
 * the text. Only when nothing but filler words remains does it build an automatic summary such as
 * "毛巾 2 条 · 温水 1 杯"; otherwise the whole text is kept.
 */
package cn.melroren.roomassistant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * cancel and confirm results carry empty text; automatic marks a request that can be sent as
 * summarized.
 */
public final class CallIntent {
    public final String text;
    public final boolean automatic;
    public final boolean cancel;
    public final boolean confirm;

    private CallIntent(String text, boolean automatic, boolean cancel, boolean confirm) {
        this.text = text;
        this.automatic = automatic;
        this.cancel = cancel;
        this.confirm = confirm;
    }

    public static CallIntent parse(String raw) {
        // "俩" becomes "两" so number can read it as 2.
        String t = VoiceText.request(raw).replace("俩", "两");
        if (t.matches("取消|不用了|算了|不要发|取消呼叫"))
            return new CallIntent("", false, true, false);
        if (t.matches("发送|确认|确认发送|好的发送"))
            return new CallIntent("", false, false, true);
        if (t.isEmpty()) return new CallIntent("", false, false, false);
        // Any of these words keeps the request manual even when it also names items.
        if (t.matches(".*(充值|充卡|升级|加钟|结束|暂停|付款|不要|不用|不需要"
                + "|别拿|别送|取消|不是|换成|改成|别的).*"))
            return new CallIntent(t, false, false, false);
        if (t.matches("(请)?前台(来房间|来一下)"))
            return new CallIntent("请前台来房间", true, false, false);
        // objects and units are parallel arrays: the unit at index i labels object i in the
        // summary.
        String[] objects = {"毛巾", "浴巾", "温水", "热水", "纸巾",
                "拖鞋", "果盘", "茶水"};
        String[] units = {"条", "条", "杯", "杯", "份", "双",
                "份", "杯"};
        List<String> parts = new ArrayList<>();
        String rest = t;
        for (int i = 0; i < objects.length; ++i) {
            // A quantity may come before the item with a measure word, or after it with an
            // optional one; with neither, the quantity is 1.
            Matcher m = Pattern.compile(
                    "(?:([0-9一二两三四五六七八九十]+)"
                            + "(?:条|杯|份|双|个|张|块))?"
                            + objects[i]
                            + "(?:([0-9一二两三四五六七八九十]+)"
                            + "(?:条|杯|份|双|个|张|块)?)?")
                    .matcher(rest);
            StringBuffer b = new StringBuffer();
            while (m.find()) {
                String q = m.group(1) != null ? m.group(1)
                        : m.group(2) != null ? m.group(2) : "1";
                int n = number(q);
                // A quantity outside 1..10 leaves the matched text in place, so residue stays
                // non-empty and the request falls back to manual. Example: "三十条毛巾" gives q "三十",
                // number returns -1, and the text is kept.
                if (n >= 1 && n <= 10) {
                    parts.add(objects[i] + " " + n + " " + units[i]);
                    m.appendReplacement(b, "");
                } else {
                    m.appendReplacement(b, Matcher.quoteReplacement(
                            m.group()));
                }
            }
            m.appendTail(b);
            rest = b.toString();
        }
        // Removes politeness and filler words; anything left, such as an unknown item, blocks the
        // automatic path.
        String residue = rest.replaceAll(
                "能不能|可不可以|可以|能否|麻烦您|麻烦你|麻烦"
                        + "|请|帮我们|帮我|给我们|给我|我们|帮忙"
                        + "|送过来|拿过来|送来|送|拿来|拿|需要|要"
                        + "|再|和|还有|以及|一下|谢谢|过来|来|好吗|好么"
                        + "|行吗|吗|吧|点|些|\\s", "");
        if (!parts.isEmpty() && residue.isEmpty())
            return new CallIntent(String.join(" · ", parts),
                    true, false, false);
        return new CallIntent(t, false, false, false);
    }

    /**
     * Only digit strings or a single numeral from 零 to 十 parse; compound numerals like 十二 and
     * digit strings that overflow int give -1.
     */
    private static int number(String s) {
        if (s.matches("[0-9]+"))
            try { return Integer.parseInt(s); } catch (Exception e) {
                return -1;
            }
        if (s.equals("两")) return 2;
        return Arrays.asList("零", "一", "二", "三", "四", "五", "六", "七",
                "八", "九", "十").indexOf(s);
    }
}
