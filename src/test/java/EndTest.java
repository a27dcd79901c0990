/*
 * Plays two games to their end through Phone: one runs out of time, the other loses its last life.
 * Each checks the end picture's colour and the name entry, and checks that the score appears in
 * the top-scores alert. Both tests share one emulator started once, so each picks its level
 * through the menu and leaves the MIDlet back at the intro.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class EndTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * Waits for the box that reportScore opens and submits it with the OK command the MIDlet's
	 * listener receives.
	 */
	private static void enterName(String name) throws Exception {
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof TextBox));
		TextBox box = (TextBox) Phone.current();
		box.setString(name);
		Phone.display.commandAction(new Command("OK", Command.OK, 1), box);
	}

	/** Dismisses the top scores and returns their text. */
	private static String topScores() throws Exception {
		assertTrue(Phone.waitFor(5, () -> Phone.current() instanceof Alert));
		Alert alert = (Alert) Phone.current();
		// Dismissing lets the display go on to the screen set as the alert's next.
		Phone.display.commandAction(Alert.DISMISS_COMMAND, alert);
		return alert.getString();
	}

	@Test
	public void timeUpShowsItsPictureThenTakesTheScore() throws Exception {
		Phone.choose("Level 2");
		// Three lives but only 2 steps of time left, so the clock runs out almost at once.
		Phone.continueWith(3, 2);
		assertTrue(Phone.waitFor(2, () -> Phone.canvas.state == 4));
		// The canvas is expected to pass state 4 and reach 6, the end screen whose picture is
		// checked.
		assertTrue(Phone.waitFor(10, () -> Phone.canvas.state == 6));
		assertEquals("time-up picture", 0xc08020, Phone.pixel(88, 110));
		int score = Phone.level().getScore();
		// 3998 / 20 is 199 in integer division, so the score must be at least 796.
		assertTrue(score >= 4 * (3998 / 20));
		enterName("bo");
		assertTrue(topScores().contains("bo " + score));
		// The end screen goes on to the intro, where send starts the level last chosen.
		assertTrue(Phone.waitFor(5, () -> Phone.current() == Phone.canvas && Phone.canvas.state == 1));
		Phone.press(Phone.SEND);
		assertTrue(Phone.waitFor(3, () -> Phone.canvas.state == 3));
		// Send replays Level 2, whose Level holds 30 items.
		assertEquals(30, Phone.level().getItems().length);
	}

	@Test
	public void lastLifeLostEndsTheGameAndItsScoreGoesToTheTop() throws Exception {
		Phone.choose("Level 1");
		// No lives left, so holding left until the player leaves the field ends the game.
		Phone.continueWith(0, 3000);
		Phone.display.keyPressed(Canvas.KEY_NUM4);
		assertTrue(Phone.waitFor(8, () -> Phone.canvas.state == 7));
		Phone.display.keyReleased(Canvas.KEY_NUM4);
		assertEquals("lives-out picture", 0xc03030, Phone.pixel(88, 110));
		int score = Phone.level().getScore();
		enterName("");
		// Gives the listener time to react before checking that the box is still shown.
		Thread.sleep(200);
		assertTrue("an empty name keeps the box", Phone.current() instanceof TextBox);
		enterName("ann");
		assertTrue(topScores().contains("ann " + score));
		assertTrue(Phone.waitFor(5, () -> Phone.current() == Phone.canvas && Phone.canvas.state == 1));

		Phone.choose("Top scores");
		assertTrue(topScores().contains("ann " + score));
		assertTrue(Phone.waitFor(3, () -> Phone.current() instanceof List));
		// reportScore removed the saved game, so the menu starts with "Level 1" instead of
		// "Continue".
		assertEquals("the ended game is no longer saved", "Level 1", ((List) Phone.current()).getString(0));
	}
}
