import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.game.Level;
import app.storage.HighScoreStore;

/** Starts the game in headless MicroEmulator and drives it as a player does. */
class Phone {
	static final int SOFT = -7, SEND = -10;

	static startup midlet;
	static GameCanvas canvas;
	static DisplayAccess display;

	static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--device",
				"org/microemu/device/default/nokia.xml", "startup" });
		midlet = (startup) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		canvas = (GameCanvas) display.getCurrent();
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to the given seconds for the condition. */
	static boolean waitFor(int seconds, Condition condition) throws InterruptedException {
		for (int i = 0; i < seconds * 50; i++) {
			if (condition.holds())
				return true;
			Thread.sleep(20);
		}
		return condition.holds();
	}

	static void press(int key) {
		display.keyPressed(key);
		display.keyReleased(key);
	}

	static Level level() {
		return (Level) canvas.game.getState();
	}

	static Displayable current() {
		return display.getCurrent();
	}

	/** Chooses a menu entry, opening the menu with the right soft key where it isn't shown. */
	static void choose(String entry) throws InterruptedException {
		if (!(current() instanceof List))
			press(SOFT);
		waitFor(5, () -> current() instanceof List);
		List menu = (List) current();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).equals(entry))
				menu.setSelectedIndex(i, true);
		display.commandAction(List.SELECT_COMMAND, menu);
		waitFor(5, () -> current() != menu);
	}

	/**
	 * Pauses the game, sets the lives and time left of the saved game in the MIDlet's own store,
	 * and continues it from the menu.
	 */
	static void continueWith(int lives, int timeLeft) throws Exception {
		press(SOFT);
		waitFor(5, () -> current() instanceof List);
		HighScoreStore store = new HighScoreStore("scores", 190, 8, 1, 5);
		byte[] data = new byte[190];
		DataInputStream in = store.readEntry("game");
		in.readFully(data);
		// The level byte and 4 bytes an item, then lives, outcome, x, y and the time left.
		int at = 1 + 4 * level().getItems().length;
		data[at] = (byte) lives;
		for (int i = 0; i < 4; i++)
			data[at + 4 + i] = (byte) (timeLeft >> (24 - 8 * i));
		store.saveEntry("game", data);
		choose("Continue");
		waitFor(5, () -> current() == canvas);
	}

	/** The colour of the canvas' pixel at x, y as it paints now. */
	static int pixel(int x, int y) {
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
