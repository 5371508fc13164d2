package cn.melroren.roomassistant;

/** Matches when the epoch is the latest one and both value pairs agree. */
public final class RecognitionEpoch {
  private long value;

  /**
   * Each call makes every earlier epoch stale.
   */
  public long next() {
    return ++value;
  }

  public boolean current(
    long epoch, String controllerBase, String controllerLanguage, String displayBase,
    String displayLanguage) {
    // controllerBase and controllerLanguage must be non-null, or this throws.
    return epoch == value && controllerBase.equals(displayBase)
      && controllerLanguage.equals(displayLanguage);
  }
}
