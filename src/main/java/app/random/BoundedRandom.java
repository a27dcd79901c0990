/*
 * Seeded generator whose nextInt(m) scales a 31-bit draw into 0 to m inclusive.
 */
package app.random;

import java.util.Random;

/** A modified pseudo random generator. */
public class BoundedRandom extends Random {
	public BoundedRandom(long seed) {
		super(seed);
	}

	public int nextInt(int m) {
		m++;
		return (int)((m * (long)Math.abs(nextInt())) >>> 31);
	}
}
