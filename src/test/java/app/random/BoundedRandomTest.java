/*
 * Draws 1000 values from nextInt(4) with seed 7 and expects each of 0 to 4, so the bound itself
 * can be returned.
 */
package app.random;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoundedRandomTest {
	@Test
	public void nextIntIncludesItsBound() {
		BoundedRandom random = new BoundedRandom(7);
		boolean[] seen = new boolean[5];
		for (int i = 0; i < 1000; i++)
			seen[random.nextInt(4)] = true;
		for (int i = 0; i < 5; i++)
			assertTrue("value " + i, seen[i]);
	}
}
