/*
 * Holds a text with a millisecond timestamp, taken from System.currentTimeMillis() unless the
 * second constructor is given one.
 */
package unnamed;

public final class TimedLabel {

   public String text;
   public long timestamp;

   public TimedLabel(final String text) {
      this.text      = "";
      this.timestamp = 0L;
      this.text      = text;
      this.timestamp = System.currentTimeMillis();
   }

   public TimedLabel(final String text, final long time) {
      this.text      = "";
      this.timestamp = 0L;
      this.text      = text;
      this.timestamp = time;
   }
}
