package unnamed;

import java.util.Vector;

// Collects labelled timing entries, each giving the milliseconds since the
// previous reset.
public final class PerfLog
{
  public static Vector entries = new Vector();
  public static long startTime;

  public static void resetTimer()
  {
    startTime = System.currentTimeMillis();
  }

  /**
   * Each call also restarts the timer, so entries hold consecutive intervals rather than totals.
   * Call resetTimer first, or the first interval is measured from 0.
   */
  public static void setTimer(String label)
  {
    long now = System.currentTimeMillis();
    String line = new StringBuffer().append(label).append(" ").append(now - startTime).append(" ms").toString();
    entries.addElement(line);
    resetTimer();
  }
}
