package cn.melroren.roomassistant;

import static cn.melroren.roomassistant.VoiceService.obj;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Runs the microphone and the offline recognizer on a thread of its own. Idle, it waits for the
 * wake phrase and, while music is on screen, for music commands; listening, it hands every
 * finished request to the listener with its audio. The listener hears everything on the main
 * thread, and nothing once stop() was called.
 */
final class RoomVoice {
    interface Listener {
        void event(JSONObject data);

        void utterance(JSONObject item, byte[] pcm);
    }

    private static final int RATE = 16_000;
    /**
     * Silence this long ends a listening round. It outlasts the four-second countdown, so a draft
     * is sent before the round times out.
     */
    private static final long LISTEN_MS = 8000;
    /**
     * Segments of one spoken command follow each other closely; after a longer pause a new
     * command starts.
     */
    private static final long SEGMENT_GAP_MS = 1500;
    private static final String[] MUSIC_ACTIONS = {"play", "pause", "next", "previous"};
    private final Model model;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final SpeechCapture capture = new SpeechCapture();
    private final WakeReplyPolicy wakeReply = new WakeReplyPolicy();
    private final VoiceMusicFocus focus = new VoiceMusicFocus();
    private final MusicEvidence evidence = new MusicEvidence();
    private volatile boolean musicAvailable = false;
    private volatile boolean prompting = false;
    private volatile boolean muted = false;
    private volatile boolean stopping = false;
    private volatile Thread thread;
    private boolean listening = false;
    private boolean overlap = false;
    private long deadline = 0;
    private long lastResult = 0;
    private String lastPartial = "";

    RoomVoice(Context context, Model model, Listener listener) {
        this.model = model;
        this.listener = listener;
    }

    void musicAvailable(boolean available) {
        musicAvailable = available;
    }

    void prompt(boolean playing) {
        prompting = playing;
    }

    void mute(boolean value) {
        muted = value;
    }

    /**
     * Ready is reported from here rather than from the thread, so it always precedes the listening
     * of an arm() that follows at once.
     */
    void start() {
        emit(obj("type", "voice", "status", "ready"));
        thread = new Thread(this::run, "room-voice");
        thread.start();
    }

    void stop() {
        stopping = true;
    }

    /**
     * Waits through interrupts: the model may be closed only once the recognizer is freed.
     */
    void awaitStopped() {
        Thread running = thread;
        boolean interrupted = false;
        while (running != null && running.isAlive()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    synchronized void arm() {
        listen(false, false);
    }

    synchronized void disarm() {
        if (!listening) return;
        idle();
        emit(obj("type", "voice", "status", "ready"));
    }

    synchronized void retry() {
        listen(true, false);
    }

    private void run() {
        AudioRecord record = null;
        Recognizer recognizer = null;
        try {
            int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), RATE / 2);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException();
            recognizer = new Recognizer(model, RATE);
            // Alternatives let MusicEvidence match a command that the best guess got wrong.
            recognizer.setMaxAlternatives(5);
            record.startRecording();
            short[] samples = new short[RATE / 10];
            while (!stopping) {
                int count = record.read(samples, 0, samples.length);
                if (count < 0) throw new IllegalStateException();
                // The microphone stays closed outside voice hours.
                if (!VoiceHours.isOpen(System.currentTimeMillis())) {
                    emit(obj("type", "voice", "status", "scheduled"));
                    break;
                }
                hear(recognizer, samples, muted ? 0 : count);
            }
        } catch (Exception error) {
            emit(obj("type", "voice", "status", "error", "message", "麦克风暂不可用，请重新开启语音"));
        } finally {
            if (recognizer != null) recognizer.close();
            if (record != null) record.release();
        }
    }

    /**
     * Takes one chunk of audio; a muted chunk arrives empty, so only the timers run.
     */
    private synchronized void hear(Recognizer recognizer, short[] samples, int count) throws Exception {
        long now = SystemClock.elapsedRealtime();
        if (count > 0) {
            if (listening) capture.append(samples, count);
            if (recognizer.acceptWaveForm(samples, count)) {
                result(new JSONObject(recognizer.getResult()), false, now);
            } else if (listening && capture.full()) {
                // A request that never pauses is cut where the capture fills up.
                result(new JSONObject(recognizer.getFinalResult()), true, now);
            } else {
                partial(new JSONObject(recognizer.getPartialResult()).optString("partial"), now);
            }
        }
        if (!listening) return;
        // The guest is not expected to speak over a prompt, so prompts hold the deadline off.
        if (prompting || muted) deadline = Math.max(deadline, now + LISTEN_MS);
        if (wakeReply.silence(now, false)) emit(obj("type", "voice-greeting"));
        if (now >= deadline) {
            idle();
            emit(obj("type", "voice", "status", "timeout"));
        }
    }

    private void partial(String text, long now) {
        if (!listening) {
            if (musicAvailable && focus.heard(text, now)) emit(obj("type", "voice-focus"));
            if (VoiceText.wake(text)) listen(false, true);
            return;
        }
        // The microphone also hears the prompt itself, so only a request counts meanwhile.
        if (text.isEmpty() || text.equals(lastPartial)
                || prompting && !VoiceText.requestDuringPrompt(text)) return;
        lastPartial = text;
        overlap |= prompting;
        deadline = now + LISTEN_MS;
        wakeReply.heard(text);
        String request = VoiceText.request(text);
        if (!request.isEmpty()) emit(obj("type", "voice-partial", "text", request));
    }

    private void result(JSONObject result, boolean capped, long now) {
        JSONArray alternatives = result.optJSONArray("alternatives");
        String text = alternatives != null && alternatives.length() > 0
                ? alternatives.optJSONObject(0).optString("text") : result.optString("text");
        lastPartial = "";
        if (!listening && VoiceText.wake(text)) listen(false, true);
        if (!listening) {
            music(result, now);
            return;
        }
        byte[] pcm = capture.finish();
        boolean heardOverPrompt = overlap || prompting;
        overlap = false;
        String request = VoiceText.request(text).replace("[unk]", "");
        if (heardOverPrompt && !VoiceText.requestDuringPrompt(text)) request = "";
        if (!request.isEmpty()) wakeReply.heard(text);
        if (wakeReply.silence(now, true)) emit(obj("type", "voice-greeting"));
        if (request.isEmpty()) {
            Arrays.fill(pcm, (byte) 0);
            return;
        }
        deadline = now + LISTEN_MS;
        JSONObject item = obj("type", "speech", "text", request,
                "capped", capped, "overlap", heardOverPrompt);
        ui.post(() -> {
            if (stopping) Arrays.fill(pcm, (byte) 0);
            else listener.utterance(item, pcm);
        });
    }

    private void music(JSONObject result, long now) {
        if (!musicAvailable) {
            evidence.reset();
            return;
        }
        if (now - lastResult > SEGMENT_GAP_MS) evidence.reset();
        lastResult = now;
        evidence.append(result);
        for (String action : MUSIC_ACTIONS) {
            if (evidence.supports(action)) {
                evidence.reset();
                emit(obj("type", "music-command", "action", action));
                return;
            }
        }
    }

    private void listen(boolean retry, boolean greet) {
        idle();
        listening = true;
        deadline = SystemClock.elapsedRealtime() + LISTEN_MS;
        // Only the wake phrase earns a spoken greeting; arm() and retry() come with their own cue.
        if (greet) wakeReply.begin(SystemClock.elapsedRealtime(), true);
        emit(retry ? obj("type", "voice", "status", "listening", "retry", true)
                : obj("type", "voice", "status", "listening"));
    }

    private void idle() {
        listening = false;
        overlap = false;
        lastPartial = "";
        capture.reset();
        wakeReply.cancel();
        focus.reset();
        evidence.reset();
    }

    private void emit(JSONObject data) {
        ui.post(() -> {
            if (!stopping) listener.event(data);
        });
    }
}
