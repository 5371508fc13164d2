package cn.melroren.roomassistant;

import android.content.Context;
import org.json.JSONObject;
import org.vosk.Model;

// Placeholder so the build compiles; the helper writing issue 3 replaces this file.
final class RoomVoice {
    interface Listener { void event(JSONObject data); void utterance(JSONObject item, byte[] pcm); }
    RoomVoice(Context context, Model model, Listener listener) {}
    void musicAvailable(boolean available) {}
    void prompt(boolean playing) {}
    void mute(boolean muted) {}
    void start() {}
    void stop() {}
    void awaitStopped() {}
    void arm() {}
    void disarm() {}
    void retry() {}
}
