/*
 * Plays level 1 in the emulator. The tests check that held keys move the player, and that leaving
 * the field costs a life and restarts the round at the start place. They also check each way of
 * pausing, which are the soft key, send and the platform's pauseApp: each saves the game, freezes
 * it behind the menu and resumes it unchanged with Continue. One emulator serves all tests, so
 * each starts a new game from the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.game.Level;

public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	private static void newGame() throws Exception {
		Phone.choose("Level 1");
		// State 3 is taken as the round in play.
		assertTrue(Phone.waitFor(5, () -> Phone.current() == Phone.canvas && Phone.canvas.state == 3));
	}

	// Falling items take 13 steps to reach the player, so each check stays within that.
	@Test
	public void keysMoveThePlayer() throws Exception {
		newGame();
		Level level = Phone.level();
		Phone.display.keyPressed(Canvas.KEY_NUM6);
		Phone.display.keyPressed(Phone.canvas.getKeyCode(Canvas.UP));
		// From the start place 35, 24, x above 39 and y below 20 need several steps of both keys
		// held at once.
		assertTrue("right and up", Phone.waitFor(2, () -> level.getPlayerX() > 39 && level.getPlayerY() < 20));
		// Left clears the held right key's bit.
		Phone.display.keyPressed(Canvas.KEY_NUM4);
		int x = level.getPlayerX();
		// Going below x - 2 needs real leftward movement, not just a stop.
		assertTrue("left", Phone.waitFor(2, () -> level.getPlayerX() < x - 2));
		Phone.display.keyReleased(Canvas.KEY_NUM4);
		Phone.display.keyReleased(Canvas.KEY_NUM6);
		Phone.display.keyReleased(Phone.canvas.getKeyCode(Canvas.UP));
	}

	@Test
	public void aLostLifeStartsANewRound() throws Exception {
		newGame();
		Level level = Phone.level();
		// Left is held until the player leaves the field; state 5 follows the lost life.
		Phone.display.keyPressed(Canvas.KEY_NUM4);
		assertTrue(Phone.waitFor(5, () -> Phone.canvas.state == 5));
		Phone.display.keyReleased(Canvas.KEY_NUM4);
		assertEquals(2, level.getLives());
		assertTrue(Phone.waitFor(3, () -> Phone.canvas.state == 3));
		// The new round puts the player back at 35, 24.
		assertEquals(35, level.getPlayerX());
		assertEquals(24, level.getPlayerY());
	}

	@Test
	public void pauseSavesTheGameAndContinueResumesIt() throws Exception {
		newGame();
		Level level = Phone.level();
		Phone.display.keyPressed(Canvas.KEY_NUM6);
		assertTrue(Phone.waitFor(2, () -> level.getPlayerX() > 37));
		Phone.display.keyReleased(Canvas.KEY_NUM6);
		// Zero stands for calling the platform's pauseApp instead of pressing a key.
		int[] keys = { Phone.SOFT, Phone.SEND, 0 };
		for (int key : keys) {
			if (key == 0)
				MIDletBridge.getMIDletAccess().pauseApp();
			else
				Phone.press(key);
			assertTrue(Phone.waitFor(3, () -> Phone.current() instanceof List));
			List menu = (List) Phone.current();
			assertEquals("Continue", menu.getString(0));
			int time = Phone.level().getTimeLeft();
			// Time left unchanged after 300 ms shows the game does not step while the menu is up.
			Thread.sleep(300);
			assertEquals("the game waits behind the menu", time, Phone.level().getTimeLeft());
			int x = Phone.level().getPlayerX();
			Phone.choose("Continue");
			assertTrue(Phone.waitFor(3, () -> Phone.current() == Phone.canvas && Phone.canvas.state == 3));
			// The x saved at the pause comes back with Continue.
			assertEquals(x, Phone.level().getPlayerX());
		}
	}
}
