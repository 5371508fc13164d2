package cn.melroren.roomassistant;

/** Allows a single retry after an empty result. */
public final class VoiceFeedbackPolicy {
  private boolean retried;
  public void begin(){retried=false;}
  public boolean retried(){return retried;}
  /**
   * Only null or empty text retries, once until begin() rearms it.
   */
  public boolean retry(String text){if(retried|| (text!=null&&!text.isEmpty()))return false;retried=true;return true;}
}
