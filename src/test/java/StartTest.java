/*
 * Checks start-up in a fresh emulator: the intro (state 1) appears once the images are loaded. The
 * demo (state 2) then plays level 3 with the heuristic moving the player, until a key brings back
 * the intro.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void introComesUpOnceTheImagesAreIn() throws Exception {
		assertTrue(Phone.waitFor(5, () -> Phone.canvas.state == 1));
		assertSame(Phone.canvas, Phone.current());
		// The centre pixel and a pixel near the bottom-right corner must have these colours on the
		// intro.
		assertEquals("intro picture", 0x3060c0, Phone.pixel(88, 110));
		assertEquals("soft-key label", 0x404040, Phone.pixel(170, 214));
	}

	@Test
	public void demoFollowsTheIntroUntilAKeyIsPressed() throws Exception {
		assertTrue(Phone.waitFor(12, () -> Phone.canvas.state == 2));
		// Level 3, the demo's, has no items.
		assertEquals("the demo plays level 3", 0, Phone.level().getItems().length);
		int x = Phone.level().getPlayerX();
		assertTrue("the heuristic moves the player", Phone.waitFor(2, () -> Phone.level().getPlayerX() != x));
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor(2, () -> Phone.canvas.state == 1));
	}
}
