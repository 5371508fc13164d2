/*
 * Allows one attempt per 60,000 clock units; the very first call always passes.
 */
package cn.melroren.roomassistant;

public final class RendererRecovery {
  private long attemptedAt = -1L;

  public boolean allow(long now) {
    if (attemptedAt >= 0L && now - attemptedAt < 60_000L) return false;
    attemptedAt = now;
    return true;
  }
}
