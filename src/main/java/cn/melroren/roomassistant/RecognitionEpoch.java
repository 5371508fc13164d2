package cn.melroren.roomassistant;

/** Matches when the epoch is the latest one and the pairing it started with is still stored. */
public final class RecognitionEpoch {
  private long value;

  /**
   * Each call makes every earlier epoch stale.
   */
  public long next() {
    return ++value;
  }

  public boolean current(
    long epoch, String requestBase, String requestToken, String storedBase,
    String storedToken) {
    // requestBase and requestToken must be non-null, or this throws.
    return epoch == value && requestBase.equals(storedBase)
      && requestToken.equals(storedToken);
  }
}
