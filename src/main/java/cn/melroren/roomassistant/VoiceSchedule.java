/*
 * Keeps the voice business hours in step with server settings. restore loads the stored open and
 * close times into VoiceHours, with defaults. observe reads settings.businessHours from a message
 * and applies it through VoiceHours.configure. Only if configure accepts the hours and they differ
 * from the stored pair does it save them and send the "schedule" command to VoiceService.
 */
package cn.melroren.roomassistant;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class VoiceSchedule {
  static void restore(SharedPreferences p) {
    VoiceHours.configure(p.getString("voiceOpen", "14:00"), p.getString("voiceClose", "05:00"));
  }

  static void observe(Context c, SharedPreferences p, JSONObject msg) {
    JSONObject settings = msg.optJSONObject("settings");
    JSONObject hours = settings == null ? null : settings.optJSONObject("businessHours");
    if (hours == null) return;
    String open = hours.optString("open"), close = hours.optString("close");
    // configure runs before the comparison, so accepted hours are applied even when unchanged.
    if (!VoiceHours.configure(open, close)) return;
    if (open.equals(p.getString("voiceOpen", "")) && close.equals(p.getString("voiceClose", ""))) return;
    p.edit().putString("voiceOpen", open).putString("voiceClose", close).apply();
    VoiceService.command(c, "schedule");
  }
}
