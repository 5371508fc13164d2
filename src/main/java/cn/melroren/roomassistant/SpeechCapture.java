package cn.melroren.roomassistant;

import java.io.ByteArrayOutputStream;

/** Collects one bounded PCM16 utterance; clips with too little voiced audio are discarded. */
public final class SpeechCapture {
  /**
   * 480,000 bytes hold 240,000 16-bit samples.
   */
  public static final int MAX_BYTES = 480_000;
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private int voiced;

  public void reset() {
    bytes.reset();
    voiced = 0;
  }

  public void append(short[] samples, int count) {
    // Samples past the cap are dropped; each is written low byte first.
    int room = Math.min(count, (MAX_BYTES - bytes.size()) / 2);
    if (room <= 0) return;
    double sum = 0;
    for (int i = 0; i < room; i++) {
      sum += (double) samples[i] * samples[i];
      bytes.write(samples[i] & 0xff);
      bytes.write((samples[i] >> 8) & 0xff);
    }
    // A whole chunk counts as voiced when its RMS reaches 180; quieter chunks still get stored.
    if (Math.sqrt(sum / room) >= 180) voiced += room;
  }

  public boolean full() { return bytes.size() >= MAX_BYTES; }

  /** Returns the captured bytes, or an empty array if too little was voiced, then resets. */
  public byte[] finish() {
    // At least 3,200 voiced samples are required.
    boolean speech = voiced >= 16_000 / 5; // minimum number of voiced samples
    byte[] out = speech ? bytes.toByteArray() : new byte[0];
    reset();
    return out;
  }
}
