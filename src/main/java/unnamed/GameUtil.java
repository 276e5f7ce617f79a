/*
 * Static helpers shared by the game: a frame clock, an off-screen buffer, a uniform random
 * integer, string and vector utilities, integer rounding and square root, and percent-encoding of
 * text. Each call to tick sets deltaTime to the milliseconds since the previous tick, stamps
 * frameTime and counts ticks in the current one-second window; clampDelta can then cap the step.
 * createBuffer allocates the image that drawBuffer copies to the screen, while createSimpleBuffer
 * only records the size. All state sits in static fields, so every caller sees the same clock,
 * buffer and random source.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    public static Random random;
    /**
     * Ticks counted since fpsWindowStart, at most one second back; it restarts at 1 when a new
     * window opens.
     */
    public static int frameCount;
    public static long fpsWindowStart;
    /**
     * Time of the previous tick that had a nonzero step; only tick moves it.
     */
    private static long lastTick;
    /**
     * deltaTime is 100 until the first tick; frameTime is 0 until then.
     */
    public static long deltaTime, frameTime;
    /**
     * Assigned only by createBuffer, so null until it runs.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int screenWidth, screenHeight;

    static {
        random = new Random();
        frameCount = 0;
        fpsWindowStart = (lastTick = System.currentTimeMillis());
        GameUtil.deltaTime = 100L;
        GameUtil.screenWidth = 128;
        GameUtil.screenHeight = 128;
    }

    /**
     * Returns a value in [0, bound); bound must be positive, and 0 throws ArithmeticException. The
     * unsigned shift makes each draw non-negative.
     */
    public static int randomInt(final int bound) {
        int value;
        int result;
        // reject values from the incomplete last range to keep the distribution uniform
        do {
            result = (value = GameUtil.random.nextInt() >>> 1) % bound;
        } while (value - result + (bound - 1) < 0);
        return result;
    }

    /**
     * Caps the step at 250 ms so one long stall does not become one huge update.
     */
    public static void clampDelta() {
        if (GameUtil.deltaTime > 250L) {
            GameUtil.deltaTime = 250L;
        }
    }

    public static void tick() {
        final long currentTimeMillis;
        // Two ticks in the same millisecond leave deltaTime at 0 and skip the rest, so frameTime,
        // lastTick and the counter keep their earlier values.
        if ((GameUtil.deltaTime = (currentTimeMillis = System.currentTimeMillis()) - GameUtil.lastTick) == 0L) {
            return;
        }
        GameUtil.frameTime = currentTimeMillis;
        GameUtil.lastTick = currentTimeMillis;
        // After a full second the count resets to 0 and the increment below makes it 1, counting
        // the current tick.
        if (GameUtil.lastTick - GameUtil.fpsWindowStart >= 1000L) {
            GameUtil.frameCount = 0;
            GameUtil.fpsWindowStart = GameUtil.lastTick;
        }
        ++GameUtil.frameCount;
    }

    /**
     * Records the size without allocating, so buffer stays as it was and drawBuffer needs
     * createBuffer to have run.
     */
    public static void createSimpleBuffer(final int screenWidth, final int screenHeight) {
        GameUtil.screenWidth = screenWidth;
        GameUtil.screenHeight = screenHeight;
    }

    public static void createBuffer(final int screenWidth, final int screenHeight) {
        GameUtil.screenWidth = screenWidth;
        GameUtil.screenHeight = screenHeight;
        // The new buffer is cleared to one fixed color and clipped to its full area before first
        // use.
        bufferGraphics = (buffer = Image.createImage(screenWidth, screenHeight)).getGraphics();
        GameUtil.bufferGraphics.setColor(263172);
        GameUtil.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        GameUtil.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawBuffer(final Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, 0);
    }

    /**
     * Compares with s.equals, so null entries are allowed but a null s throws
     * NullPointerException; an empty array gives false.
     */
    public static boolean containsString(final String[] array, final String s) {
        for (int i = 0; i < array.length; ++i) {
            if (s.equals(array[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike %, the result takes the sign of a positive divisor: mod(-7, 3) has -7 % 3 = -1, which
     * becomes 2; a divisor of 0 throws ArithmeticException.
     */
    public static int mod(final int value, final int divisor) {
        final int remainder;
        if ((remainder = value % divisor) < 0) {
            return remainder + divisor;
        }
        return remainder;
    }

    public static String[] copyArray(final String[] array) {
        final String[] copy = new String[array.length];
        for (int i = 0, length = array.length; i < length; ++i) {
            copy[i] = array[i];
        }
        return copy;
    }

    /**
     * A null vector gives null; otherwise a new vector holds the same element references in order.
     */
    public static Vector copyVector(final Vector vector) {
        if (vector == null) {
            return null;
        }
        final Vector<Object> copy = new Vector<Object>();
        final Enumeration<Object> elements = vector.elements();
        while (elements.hasMoreElements()) {
            copy.addElement(elements.nextElement());
        }
        return copy;
    }

    public static Vector toVector(final String[] array) {
        final Vector<String> vector = new Vector<String>();
        for (int i = 0; i < array.length; ++i) {
            vector.addElement(array[i]);
        }
        return vector;
    }

    /**
     * Splits on '|' keeping empty pieces: "a||b" gives "a", "", "b" and "a|" gives "a", "", while
     * "" gives an empty vector rather than one empty piece.
     */
    public static Vector split(final String s) {
        if (s.length() == 0) {
            return new Vector();
        }
        final Vector<String> vector = new Vector<String>();
        int start = 0;
        int index;
        while ((index = s.indexOf('|', start)) != -1) {
            vector.addElement(s.substring(start, index));
            start = index + 1;
        }
        vector.addElement(s.substring(start));
        return vector;
    }

    // The lowest "decimals" digits form the fraction; trailing zeros of the fraction are dropped.
    public static String formatDecimal(long value, int decimals) {
        String s = "";
        boolean negative = false;
        if (value < 0L) {
            negative = true;
            value = -value;
        }
        boolean hasIntegerPart = false;
        // Digits come out from the lowest; the loop ends once value is 0 and every fraction digit
        // is taken, so leading zeros in the fraction are kept: (5, 3) gives "0.005".
        while (value > 0L || decimals > 0) {
            final long digit = value % 10;
            value /= 10;
            if (decimals > 0) {
                // A fraction digit is kept only once a nonzero one has been kept, which drops
                // trailing zeros: (12340, 3) skips the 0, then builds "4", "34" and ".34" before
                // the integer digits make "12.34".
                if (digit > 0L || s.length() > 0) {
                    s = new StringBuffer().append(String.valueOf(digit)).append(s).toString();
                }
                // The point is added only if a fraction digit survived, so (1000, 3) yields "1"
                // with no point.
                if (--decimals == 0 && s.length() > 0) {
                    s = new StringBuffer().append(".").append(s).toString();
                }
            } else {
                s = new StringBuffer().append(String.valueOf(digit)).append(s).toString();
                hasIntegerPart = true;
            }
        }
        // No integer digit was written, so a leading 0 goes in front: (0, 0) and (0, 2) both give
        // "0", and (5, 3) gets its leading 0 here.
        if (!hasIntegerPart) {
            s = new StringBuffer().append("0").append(s).toString();
        }
        if (negative) {
            s = new StringBuffer().append("-").append(s).toString();
        }
        return s;
    }

    /**
     * Works on o.toString() and replaces only the first c with s; a string without c comes back
     * unchanged.
     */
    private static String replaceFirstChar(final Object o, final String s, final char c) {
        final String string = o.toString();
        final int index = string.indexOf(c);
        if (index < 0) {
            return string;
        }
        return new StringBuffer().append(string.substring(0, index)).append(s).append(string.substring(index + 1)).toString();
    }

    public static String fillPercentInt(final Object o, final int n) {
        return replaceFirstChar(o, Integer.toString(n), '%');
    }

    public static String fillPercent(final String s, final String value) {
        return replaceFirstChar(s, value, '%');
    }

    /**
     * Each value fills the next '%' from the left, so "% of %" with {"3", "10"} gives "3 of 10";
     * each search starts at index 0, so a '%' inside an inserted value is filled by the next
     * value.
     */
    public static String fillPercentAll(String s, final String[] values) {
        for (int i = 0; i < values.length; ++i) {
            s = replaceFirstChar(s, values[i], '%');
        }
        return s;
    }

    /**
     * Same left-to-right filling for any marker c; once c runs out, the remaining values are
     * ignored.
     */
    public static String replaceCharAll(String s, final char c, final String[] values) {
        for (int i = 0; i < values.length; ++i) {
            final int index = s.indexOf(c);
            if (index >= 0) {
                s = new StringBuffer().append(s.substring(0, index)).append(values[i]).append(s.substring(index + 1)).toString();
            }
        }
        return s;
    }

    public static String fillPercent(final String s, final char c, final String[] values) {
        return replaceCharAll(s, c, values);
    }

    public static String format(final String s, final String value) {
        return fillPercent(s, value);
    }

    /**
     * Each pass rebuilds the string and searches again from index 0, so the loop ends only once no
     * c is left; replacement must not contain c.
     */
    public static String replaceChar(String s, final char c, final String replacement) {
        int index;
        while ((index = s.indexOf(c)) >= 0) {
            s = new StringBuffer().append(s.substring(0, index)).append(replacement).append(s.substring(index + 1)).toString();
        }
        return s;
    }

    /**
     * Same scheme for a substring; target must be non-empty and must not occur in replacement, or
     * the search never runs dry.
     */
    public static String replaceAll(String s, final String target, final String replacement) {
        int index;
        while ((index = s.indexOf(target)) >= 0) {
            s = new StringBuffer().append(s.substring(0, index)).append(replacement).append(s.substring(index + target.length())).toString();
        }
        return s;
    }

    /**
     * The remainder is padded to one digit fewer than divisor has, which fits powers of ten:
     * (1205, 100) gives "12", remainder 5 padded to "05", so "12.05"; a zero remainder prints no
     * point.
     */
    public static String formatRatio(final int value, final int divisor) {
        String s = String.valueOf(value / divisor);
        int remainder;
        if ((remainder = Math.abs(value) % divisor) > 0) {
            s = new StringBuffer().append(s).append(".").append(padLeft(String.valueOf(remainder), '0', String.valueOf(divisor).length() - 1)).toString();
        }
        return s;
    }

    /**
     * Zero hours or minutes are skipped but seconds are always written: 3725000 ms is 3725 s,
     * giving 1 hour, (125 - 5) / 60 = 2 minutes and 5 seconds.
     */
    public static String formatTime(final long millis) {
        final int totalSeconds = (int)millis / 1000;
        final int seconds = totalSeconds % 60;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds % 3600 - seconds) / 60;
        return new StringBuffer().append(hours != 0 ? new StringBuffer().append(hours).append("\u0447 ").toString() : "")
                .append(minutes != 0 ? new StringBuffer().append(minutes).append("\u043c ").toString() : "").append(seconds)
                .append("\u0441").toString();
    }

    /**
     * A width at or below the length returns str unchanged; otherwise width - length copies of c
     * go in front.
     */
    public static String padLeft(String str, final char c, final int width) {
        final int count;
        if ((count = width - str.length()) <= 0) {
            return str;
        }
        final StringBuffer sb = new StringBuffer(count);
        for (int i = 0; i < count; ++i) {
            sb.append(c);
        }
        return sb.append(str).toString();
    }

    /**
     * Rounds up for a positive divisor: (7, 2) gives 3 + 1 = 4, while (-7, 2) keeps -3 and (-1, 2)
     * keeps 0, since Java already truncated those toward zero.
     */
    public static long ceilDiv(final long dividend, final long divisor) {
        final long remainder = dividend % divisor;
        if (remainder == 0L) {
            return dividend / divisor;
        }
        final long quotient;
        if ((quotient = dividend / divisor) >= 0L && (quotient != 0L || remainder > 0L)) {
            return quotient + 1L;
        }
        return quotient;
    }

    /**
     * Rounds down for a positive divisor: (7, 2) gives 3, while (-7, 2) and (-1, 2) step the
     * truncated quotients -3 and 0 down to -4 and -1.
     */
    public static long floorDiv(final long dividend, final long divisor) {
        final long remainder = dividend % divisor;
        if (remainder == 0L) {
            return dividend / divisor;
        }
        final long quotient;
        if ((quotient = dividend / divisor) >= 0L && (quotient != 0L || remainder > 0L)) {
            return quotient;
        }
        return quotient - 1L;
    }

    // Integer square root by Newton iteration, starting from a guess based on the magnitude of n.
    public static long isqrt(final long n) {
        long result = n;
        if (n <= 0L) {
            return 0L;
        }
        // The start guess grows with the higher masked bit ranges that hold a set bit; any n up to
        // 4 starts from itself.
        long guess = ((n & 0xFFFF0000L) != 0x0L) ? (((n & 0xFF000000L) != 0x0L) ? 16383L : 1023L) : (((n & 0xFF00L) != 0x0L) ? 63L : ((n > 4L) ? 7L : n));
        for (int i = 0; i <= 30; ++i) {
            final long sum = n / guess + guess;
            // Each step averages n / guess and guess, rounding up; result keeps the smallest guess
            // so far and returns once a step no longer lowers it. For n = 10 the guesses run 7, 4,
            // 3, 3, giving 3.
            guess = (sum >> 1) + (sum & 0x1L);
            if (result > guess) {
                result = guess;
                continue;
            }
            // Rounding up can stall one above the answer when n = r * (r - 1): for n = 12 the
            // guesses settle at 4, and 12 / 4 = 3 with no remainder, so 3 is returned.
            if (n / result == result - 1L && n % result == 0L) {
                --result;
            }
            return result;
        }
        // Reached only if 31 steps all keep lowering the guess.
        return 0L;
    }

    public static String urlEncode(final String s) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        String result = "";
        // writeUTF throws UTFDataFormatException once the encoding exceeds 65535 bytes.
        dataOutputStream.writeUTF(s);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        // skip the two-byte length prefix written by writeUTF
        byteArrayInputStream.read();
        byteArrayInputStream.read();
        int c;
        while ((c = byteArrayInputStream.read()) >= 0) {
            // Spaces become %20; every other byte up to 127 is appended as it is, reserved
            // characters included.
            if (c == 32) {
                result = new StringBuffer().append(result).append("%20").toString();
            }
            else if (c <= 127) {
                result = new StringBuffer().append(result).append((char)c).toString();
            }
            else {
                int last;
                if (c < 128) {
                    last = c;
                }
                else {
                    int pending;
                    // A lead byte below 224 starts a two-byte sequence, 224 to 239 a three-byte
                    // one whose middle byte is read here; all bytes are escaped in order, so 'é'
                    // becomes "%c3%a9", and bytes from 240 up are dropped.
                    if (c < 224) {
                        pending = c;
                    }
                    else {
                        if (c >= 240) {
                            continue;
                        }
                        result = appendPercentHex(c, result);
                        pending = byteArrayInputStream.read();
                    }
                    result = appendPercentHex(pending, result);
                    last = byteArrayInputStream.read();
                }
                result = appendPercentHex(last, result);
            }
        }
        return result;
    }

    /**
     * Lowercase hex from Integer.toHexString, with a 0 added below 16 so each byte takes two
     * digits, e.g. 10 gives "%0a".
     */
    private static String appendPercentHex(final int n, String s) {
        s = new StringBuffer().append(s).append('%').toString();
        if (n < 16) {
            s = new StringBuffer().append(s).append('0').toString();
        }
        return s = new StringBuffer().append(s).append(Integer.toHexString(n)).toString();
    }

    /**
     * Width of count items of the given size with spacing between them: 3 items of 10 with gap 2
     * give 3 * 12 - 2 = 34.
     */
    public static int totalSpacing(final int count, final int size, final int spacing) {
        return count * (size + spacing) - ((count > 1) ? spacing : 0);
    }
}
