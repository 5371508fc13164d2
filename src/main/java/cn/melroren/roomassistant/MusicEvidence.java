/*
 * Accumulates successive recognition segments into the top-ranked text and a list of at most 25
 * concatenated hypotheses. supports() accepts an action when any hypothesis parses to it and the
 * top text is not negative.
 */
package cn.melroren.roomassistant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MusicEvidence {
  private List<String> candidates = new ArrayList<>(Collections.singletonList(""));
  private String best = "";

  void reset() {
    candidates = new ArrayList<>(Collections.singletonList(""));
    best = "";
  }

  void append(JSONObject r) {
    JSONArray alternatives = r.optJSONArray("alternatives");
    List<String> accepted = new ArrayList<>();
    if (alternatives != null && alternatives.length() > 0) {
      var bestConfidence = alternatives.optJSONObject(0).optDouble("confidence", 0);
      best += alternatives.optJSONObject(0).optString("text");
      for (int j = 0; j < Math.min(5, alternatives.length()); j++) {
        var item = alternatives.optJSONObject(j);
        // Among the first five alternatives, keeps those within 2.0 of the first one's confidence:
        // a top of 9.0 keeps 7.0 and drops 6.5.
        if (bestConfidence - item.optDouble("confidence", 0) <= 2.0)
          accepted.add(item.optString("text"));
      }
    } else {
      var text = r.optString("text");
      best += text;
      accepted.add(text);
    }
    List<String> expanded = new ArrayList<>();
    for (var prefix : candidates)
      for (var text : accepted) {
        // The cap of 25 breaks each inner loop, so later prefixes add nothing.
        if (expanded.size() >= 25) break;
        expanded.add(prefix + text);
      }
    candidates = expanded;
  }

  boolean supports(String action) {
    if (action.isEmpty() || VoiceText.negative(best)) return false;
    for (var hypothesis : candidates)
      if (action.equals(MusicIntent.parse(hypothesis))) return true;
    return false;
  }
}
