package unnamed;

/**
 * Adler-32 checksum for CLDC.
 */
public final class Adler32 {

	/**
	 * largest prime number less than 65536
	 */
	private static final int BASE = 65521;
	/**
	 * Number of bytes summed before the running sums are reduced modulo BASE.
	 */
	private static final int NMAX = 3800;

	/**
	 * Holds s2 in the upper 16 bits and s1 in the lower. Starting at 1 means s1 = 1 and s2 = 0.
	 */
	private int checksum;

	/**
	 * Creates a new Adler-32 object.
	 */
	public Adler32() {
		reset();
	}

	/**
	 * Reset Adler-32 to initial value.
	 */
	private void reset() {
		checksum = 1;
	}

	/**
	 * Updates the checksum with the specified array of bytes.
	 * 
	 * @param values
	 */
	public final void update(byte[] values) {
		updateRange(values, 0, values.length);
	}

	/**
	 * Updates the checksum with the specified range of bytes.
	 * 
	 * @param values
	 * @param off
	 * @param length
	 */
	public final void updateRange(byte[] values, int off, int length) {
		int s1 = checksum & 0xffff;
		int s2 = checksum >>> 16;

		while (length > 0) {
			// Reducing every NMAX bytes keeps s2 within int range between the modulo steps.
			int k = length < NMAX ? length : NMAX;
			length -= k;
			while (--k >= 0) {
				s1 = s1 + (values[off++] & 0xff);
				s2 = s2 + s1;
			}
			s1 %= BASE;
			s2 %= BASE;
		}

		checksum = (s2 << 16) | s1;
	}

	/**
	 * Returns the checksum value.
	 * 
	 * @return
	 */
	public final long getValue() {
		// The mask returns the 32-bit sum as an unsigned value.
		return checksum & 0xffffffffL;
	}
}
