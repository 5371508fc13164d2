/*
 * Computes a music gain as the product of two smoothstep ramps: a playback fade between 0 and 1,
 * and a duck level lowered while planned, speaking, listening or previewing. New duck targets take
 * effect at once. Clearing every reason only schedules a release 800 time units later, and
 * advance() applies it lazily when gain() or moving() is polled, so callers keep polling while
 * moving() is true.
 */
package cn.melroren.roomassistant;

final class MusicDynamics {
  static final float PREVIEW_GAIN = 0.12f;
  static final float SPEECH_GAIN = 0.22f;
  static final float LISTEN_GAIN = 0f;

  private final Ramp playback = new Ramp(0f);
  private final Ramp duck = new Ramp(1f);
  private boolean planned;
  private boolean speaking;
  private boolean listening;
  private boolean previewing;
  private boolean wanted;
  private long releaseAt = -1;

  void playback(boolean wanted, long time, long duration) {
    // Unchanged wishes return early, since to() would otherwise restart the fade.
    if (this.wanted == wanted) return;
    this.wanted = wanted;
    playback.to(wanted ? 1f : 0f, time, duration);
  }

  void ducking(boolean planned, boolean speaking, boolean listening, long time) {
    ducking(planned, speaking, listening, false, time);
  }

  void ducking(
    boolean planned, boolean speaking, boolean listening, boolean previewing, long time) {
    if (this.planned == planned
      && this.speaking == speaking
      && this.listening == listening
      && this.previewing == previewing) return;
    this.planned = planned;
    this.speaking = speaking;
    this.listening = listening;
    this.previewing = previewing;
    // Listening wins over previewing, then speech. Speaking alone ramps to 0.22 over 200; planned
    // alone ramps to 0.22 over 1500.
    if (planned || speaking || listening || previewing) {
      releaseAt = -1;
      duck.to(
        listening ? LISTEN_GAIN : previewing ? PREVIEW_GAIN : SPEECH_GAIN,
        time,
        listening || previewing ? 150 : speaking ? 200 : 1500);
    } else releaseAt = time + 800;
  }

  private void advance(long time) {
    if (releaseAt >= 0 && time >= releaseAt) {
      // The ramp starts at releaseAt, not at the poll time, so a late poll lands mid-curve: polled
      // 2000 after releaseAt, the duck is already halfway back.
      duck.to(1f, releaseAt, 4000);
      releaseAt = -1;
    }
  }

  float gain(long time) {
    advance(time);
    return playback.value(time) * duck.value(time);
  }

  boolean shouldPause(long time) {
    return !wanted && playback.value(time) <= 0f;
  }

  boolean moving(long time) {
    advance(time);
    return releaseAt >= 0 || playback.moving(time) || duck.moving(time);
  }

  private static final class Ramp {
    private float from;
    private float target;
    private long began;
    private long duration;

    Ramp(float value) {
      from = target = value;
    }

    float value(long time) {
      if (duration <= 0) return target;
      var frac = Math.max(0f, Math.min(1f, (float) (time - began) / duration));
      // Smoothstep easing: frac 0.25 gives 0.15625 of the way.
      return from + (target - from) * (frac * frac * (3f - frac * 2f));
    }

    boolean moving(long time) {
      return duration > 0 && time < began + duration;
    }

    void to(float value, long time, long duration) {
      // Starting from the current value keeps the curve continuous when it is retargeted mid-ramp.
      from = value(time);
      target = value;
      began = time;
      this.duration = from == target ? 0 : Math.max(0, duration);
    }
  }
}
