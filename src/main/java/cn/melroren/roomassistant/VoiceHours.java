/*
 * Keeps a daily open and close time as HH:mm strings and checks them against wall-clock time
 * shifted by a fixed eight-hour offset. The pair is replaced as one array, so isOpen, label and
 * nextChangeAt copy the reference once and see a matching pair.
 */
package cn.melroren.roomassistant;

/** Daily voice hours, evaluated in UTC+8. */
public final class VoiceHours{
 private static final long DAY=86_400_000L,OFFSET=28_800_000L;
 private static volatile String[] hours={"14:00","05:00"};
 private VoiceHours(){}
 /**
  * Both times must be valid 24-hour HH:mm and must differ.
  */
 public static boolean configure(String open,String close){if(open==null||close==null||!open.matches("([01][0-9]|2[0-3]):[0-5][0-9]")||!close.matches("([01][0-9]|2[0-3]):[0-5][0-9]")||open.equals(close))return false;hours=new String[]{open,close};return true;}
 private static long millis(String s){return(Integer.parseInt(s.substring(0,2))*60L+Integer.parseInt(s.substring(3)))*60_000L;}
 private static long timeOfDay(long now){return Math.floorMod(now+OFFSET,DAY);}
 public static String opening(){return hours[0];}
 public static String closing(){return hours[1];}
 public static String label(){String[]v=hours;return v[0]+"—"+(v[1].compareTo(v[0])<0?"次日":"")+v[1];}
 /**
  * When close is earlier, the window wraps midnight: with 14:00–05:00, 03:00 is open and 06:00
  * closed.
  */
 public static boolean isOpen(long now){String[]v=hours;long t=timeOfDay(now),open=millis(v[0]),close=millis(v[1]);return open<close?t>=open&&t<close:t>=open||t<close;}
 /**
  * Returns the next instant strictly after now at either boundary; the -1 and +1 make a boundary
  * equal to now count a full day ahead, e.g. at exactly 14:00 the opening is 86 400 000 ms away.
  */
 public static long nextChangeAt(long now){String[]v=hours;long t=timeOfDay(now);return now+Math.min(Math.floorMod(millis(v[0])-t-1,DAY)+1,Math.floorMod(millis(v[1])-t-1,DAY)+1);}
}
