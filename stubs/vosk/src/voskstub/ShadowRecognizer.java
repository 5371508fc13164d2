package voskstub;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioRecord;
import org.vosk.Model;
import org.vosk.Recognizer;

// Stands in for org.vosk.Recognizer, the offline speech recognizer, and for the room the
// microphone hears. It recognises no audio: the run says what the guest spoke with say(words);
// the microphone (Robolectric's ShadowAudioRecord) then hears a voiced utterance, and once the
// recognizer has been fed that voice followed by half a second of quiet, it yields those words.
@Implements(Recognizer.class)
public class ShadowRecognizer {
    private static final int RATE = 16_000;
    private static final Queue<String> words = new ConcurrentLinkedQueue<>();
    /** Utterances the microphone has still to deliver. */
    private static final AtomicInteger pending = new AtomicInteger();
    /** Samples of the current utterance delivered: 0.6 s of voice, then 0.6 s of quiet. */
    private static int played;
    private static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            boolean quiet = pending.get() == 0;
            for (int i = 0; i < size; i++) {
                boolean voice = pending.get() > 0 && played < RATE * 6 / 10;
                buffer[offset + i] = voice ? (short) (i % 32 < 16 ? 3000 : -3000) : 0;
                if (pending.get() > 0 && ++played == RATE * 12 / 10) {
                    played = 0;
                    pending.decrementAndGet();
                }
            }
            // A real microphone blocks until audio arrives; an idle room must not spin the reader.
            if (quiet) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size;
        }
    };
    private int alternatives, voiced, quiet;
    private String text = "";

    /** The guest speaks these words; utterances are heard in the order said. */
    public static void say(String spoken) {
        words.add(spoken);
        pending.incrementAndGet();
    }

    @Resetter
    public static void reset() {
        words.clear();
        pending.set(0);
        played = 0;
    }

    @Implementation
    protected void __constructor__(Model model, float sampleRate) {
        ShadowAudioRecord.setSource(MICROPHONE);
    }

    @Implementation
    protected void setMaxAlternatives(int count) {
        alternatives = count;
    }

    @Implementation
    protected boolean acceptWaveForm(short[] data, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) sum += (double) data[i] * data[i];
        if (count > 0 && Math.sqrt(sum / count) >= 500) {
            voiced += count;
            quiet = 0;
        } else if (voiced > 0) {
            quiet += count;
        }
        if (voiced == 0 || quiet < RATE / 2) return false;
        end();
        return true;
    }

    @Implementation
    protected String getPartialResult() {
        String heard = voiced > 0 ? words.peek() : null;
        return json("partial", heard == null ? "" : heard);
    }

    @Implementation
    protected String getResult() {
        String result = text;
        text = "";
        if (alternatives == 0) return json("text", result);
        try {
            return new JSONObject().put("alternatives", new JSONArray().put(
                    new JSONObject().put("text", result).put("confidence", 1.0))).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected String getFinalResult() {
        if (voiced > 0) end();
        return getResult();
    }

    private void end() {
        String spoken = words.poll();
        text = spoken == null ? "" : spoken;
        voiced = 0;
        quiet = 0;
    }

    private static String json(String key, String value) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
