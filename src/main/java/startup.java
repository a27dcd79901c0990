/*
 * Runs the game's MIDlet. It creates the score store and the canvas once, then handles the
 * canvas's key callbacks. It routes the menu, the name box and the top-scores alert through
 * commandAction. A game in progress is saved under the "game" slot when the canvas calls pause, is
 * offered back as a "Continue" menu entry, and is removed when that game ends. reportScore acts
 * once per finished game state and asks for a name only when the score beats the last top score.
 * The level picked from the menu stays in level, so send on the intro replays it.
 */
import app.api.Scorable;

import app.storage.HighScoreStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** Starts the game and runs its menu, saved game and top scores. */
public class startup extends MIDlet implements CommandListener {
	/**
	 * Store entry for a paused game; pause writes it, reportScore removes it, showMenu tests for
	 * it and Continue reads it.
	 */
	private static final String SLOT = "game";
	/**
	 * commandAction matches on these exact strings, and each level entry must keep its digit at
	 * index 6.
	 */
	private static final String[] MENU = { "Level 1", "Level 2", "Level 3", "Top scores", "Exit" };

	/**
	 * Also serves as the started flag that startApp checks on resume.
	 */
	private GameCanvas canvas;
	private Display display;
	private HighScoreStore store;

	private List menu;
	private TextBox nameBox;

	/**
	 * Game level 0 to 2 chosen from the menu, kept so a later startGame from the send key replays
	 * it; 0 before any choice.
	 */
	private int level = 0;
	/**
	 * Score of the finished game, held from reportScore until the name box's OK inserts it.
	 */
	private int score;
	/**
	 * State object last reported; reportScore compares identity with it to act only once for it.
	 */
	private Scorable reported = null;

	protected void startApp() throws MIDletStateChangeException {
		// A resumed MIDlet leaves the display as it is.
		if (canvas != null)
			return;
		// A failing store becomes a MIDletStateChangeException, so the MIDlet does not start
		// without it.
		try {
			// 190 bytes hold Game.save of level 2: 45 items of 4 bytes and 10 bytes more.
			store = new HighScoreStore("scores", 190, 8, 1, 5);
		} catch (IOException e) {
			throw new MIDletStateChangeException(e.getMessage());
		}
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		display.setCurrent(canvas);
		canvas.loadResources();
		canvas.showIntro();
	}

	/**
	 * Only requests a pause; the canvas thread sees pausePending and calls pause() between steps,
	 * which saves. Nothing is saved when no game is playing.
	 */
	protected void pauseApp() {
		if (canvas.isPlaying())
			canvas.pausePending = true;
	}

	/**
	 * ExitTest expects the canvas state to be 0 once this has run.
	 */
	protected void destroyApp(boolean unconditional) {
		canvas.stopGame();
	}

	public void handleLoadingKey() {
		canvas.showIntro();
	}

	public void handleSoftKey() {
		showMenu();
	}

	public void handleGameSoftKey() {
		canvas.pausePending = true;
	}

	/**
	 * During play send pauses like the soft key; otherwise it starts the level held in level.
	 */
	public void handleSendKey(boolean playing) {
		if (playing)
			canvas.pausePending = true;
		else
			startGame();
	}

	/** The canvas calls this from its own thread between steps. */
	public void pause() {
		// The game is written to memory first so the store gets one array; a failed save is only
		// logged and the menu still opens.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			canvas.game.save(bytes);
			store.saveEntry(SLOT, bytes.toByteArray());
		} catch (IOException e) {
			System.out.println("Can't save the game: " + e.getMessage());
		}
		showMenu();
	}

	/** The canvas calls this on every frame of the end screen, so it acts once a game. */
	public void reportScore(int score) {
		// Later frames of the end screen carry the same state object and return here.
		if (canvas.game.getState() == reported)
			return;
		reported = canvas.game.getState();
		this.score = score;
		try {
			// The save is dropped even when the score ranks nowhere, so the menu loses its
			// Continue entry.
			store.removeEntry(SLOT); // that game is over
		} catch (IOException e) {
			System.out.println("Can't remove the saved game: " + e.getMessage());
		}
		// Only a score strictly above the last, lowest, top score asks for a name; an equal score
		// is not entered.
		if (score > store.getLastScore()) {
			// The box's maximum size is the store's name length, so the name fits its field.
			nameBox = new TextBox("Your name", "", store.nameLength, TextField.ANY);
			nameBox.addCommand(new Command("OK", Command.OK, 1));
			nameBox.setCommandListener(this);
			display.setCurrent(nameBox);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// The name box and the menu share this listener; the source displayable tells them apart.
		if (d == nameBox) {
			String name = nameBox.getString();
			// An empty name leaves the box on screen, so the player must type one.
			if (name.length() == 0)
				return;
			store.insertTop(name, score);
			try {
				// insertTop changes memory only; saveHeader writes the table, and a failure is
				// only logged.
				store.saveHeader();
			} catch (IOException e) {
				System.out.println("Can't save the top scores: " + e.getMessage());
			}
			showTopScores(canvas);
			return;
		}
		// Any other command comes from the menu, chosen by the selected entry's text.
		String item = menu.getString(menu.getSelectedIndex());
		if (item.equals("Continue")) {
			try {
				canvas.game.load(store.readEntry(SLOT));
				canvas.startPlaying();
				display.setCurrent(canvas);
			} catch (IOException e) {
				System.out.println("Can't load the game: " + e.getMessage());
			}
		} else if (item.equals("Top scores")) {
			showTopScores(menu);
		} else if (item.equals("Exit")) {
			// notifyDestroyed does not call destroyApp, so it is called here first to stop the
			// game.
			destroyApp(true);
			notifyDestroyed();
		} else {
			// "Level 1" to "Level 3" are the Game levels 0 to 2.
			level = item.charAt(6) - '1';
			startGame();
		}
	}

	private void startGame() {
		// From the intro showScreen would start the demo, so the canvas leaves it first.
		canvas.showTitle();
		canvas.showScreen(level, null);
		display.setCurrent(canvas);
	}

	private void showMenu() {
		// Rebuilt each time, so "Continue" sits at index 0 only while a saved game exists.
		menu = new List("Menu", List.IMPLICIT, MENU, null);
		if (store.findSlot(SLOT) >= 0)
			menu.insert(0, "Continue", null);
		menu.setCommandListener(this);
		display.setCurrent(menu);
	}

	private void showTopScores(Displayable next) {
		StringBuffer text = new StringBuffer();
		// Empty places have a null name and are skipped.
		for (int i = 0; i < store.topCount; i++)
			if (store.getTopName(i) != null)
				text.append(store.getTopName(i)).append(' ').append(store.getTopScore(i)).append('\n');
		Alert alert = new Alert("Top scores", text.toString(), null, AlertType.INFO);
		// The alert stays until dismissed; the display then shows next, the menu or the canvas.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, next);
	}
}
