/*
 * Drives and draws a small lane game on a full-screen canvas as a state machine held in `state`: 0
 * loading, 1 intro, 2 self-playing demo, 3 play, 4 drop animation, 5 collision blink, and 6 and 7
 * end screens. `loadResources` fills the images and off-screen buffer and starts the thread, so it
 * must run before any game state is drawn. `run` advances the state once per frame and requests
 * repaints, while `paint` and `drawGame` read the same fields. Key handlers build `inputMask`,
 * which `choose` hands to the `Game` as the player's decision.
 */
import app.api.Chooser;
import app.api.Choice;
import app.api.Observer;
import app.api.Scorable;

import app.game.ChoiceValue;
import app.game.Game;
import app.game.HeuristicChooser;
import app.game.Level;
import app.game.Tile;

import app.storage.Resources;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable, Chooser,
		Observer {
	private startup midlet;

	private Display display;

	private int canvasWidth, canvasHeight;
	private int colorsAvailable;
	private boolean colorDisplay;

	private boolean visible = false;

	private Thread thread = null;
	private Image lifeImage = null;
	private Image titleImage = null;

	private Image backBuffer = null;
	private Image buffer = null;
	private Image sprite = null;

	private Graphics backBufferGraphics = null;
	private Graphics bufferGraphics = null;

	private Image overlay = null;
	private int overlayX = 0, overlayY = 0;

	private int bufferMode = 2;

	private Image background = null;

	private Image[] images; // Game Graphical Assets
	private byte imageData[][];

	private int flashColor, accentColor, barColor, titleColor;

	private int frameWidth, frameHeight;
	boolean initialized;

	private int maxLanes = 3;
	
	protected ChoiceValue choiceValue = null;
	/**
	 * Direction bits: 1 left, 2 right, 4 up, 8 down. Pressing a direction also clears its opposite
	 * bit.
	 */
	protected int inputMask = 0;
	protected Game game = new Game(null);

	protected int offsetX = 0, offsetY = 0;
	protected int cachedRect = 0;
	protected int cachedFont = 0;

	private int scrollY = 0;
	private int itemOffsetY = 0;

	int stateTicks = 0;
	int itemOffsetX = 10;

	private boolean running = true;
	private boolean blink = false;

	/**
	 * Per-frame duration in milliseconds, indexed by `state`, so it needs one entry for each state
	 * 0 to 7.
	 */
	private int frameDelays[] = { 100, 100, 100, 90, 100, 200, 100, 100 };

	private int result = 0;

	private int playerY = 0;
	private int dropY = 0;

	/**
	 * Also indexes `frameDelays`, so it must stay within 0 to 7.
	 */
	public int state = 0;
	private int startScreen = 1;

	private int elapsed = 0;
	/**
	 * Demo length in ticks. Case 2 of `run` adds two ticks per frame, so the demo lasts about 500
	 * frames.
	 */
	private int defaultMaxTicks = 10 * 100;
	private int maxTicks = 0;
	private int blinkLimit = 6;

	/**
	 * Set by `run` on every visible frame and cleared by `drawGame`. Without platform double
	 * buffering, `paint` redraws the back buffer only while this is set.
	 */
	private boolean needsRedraw = true;
	private boolean ready = true;

	private Image hudImage = null;

	public String loadingText = "Loading...";
	public String scoreLabel = "Your score:";

	private int progressTarget = 0;
	private int progress = 0;

	public boolean pausePending = false;
	public boolean requestPending = false;

	public void onUpdate(int units) {
		// Clamps at the target, so extra updates cannot push the bar past full.
		progress = Math.min(progress + units, progressTarget);
		repaint();
	}

	public void loadResources() {

		// Enters the loading screen with 80 units as the full bar.
		startProgress(80);

		try {
			Runtime.getRuntime().gc();
			Resources resources = new Resources(this);
			this.images = resources.images;
			this.imageData = resources.imageData;

			titleImage = images[3];
			hudImage = images[13];
			background = images[4];
			sprite = images[11];
			lifeImage = images[12];

			setOverlay(titleImage);

			// The scroll buffer matches the background size, and `choose` and state 4 wrap
			// `scrollY` at its height.
			buffer = Image.createImage(background.getWidth(),
					background.getHeight());
			bufferGraphics = buffer.getGraphics();

			Runtime.getRuntime().gc();
			// Starts the frame thread once, even if this method is called again.
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}

		} catch (Exception e) {
			System.out.println("Can't read images");
			// Any failure while loading ends the application, because later drawing depends on
			// these images.
			System.exit(-1);
		}
		Runtime.getRuntime().gc();

	}

	public void startProgress(int units) {
		state = 0;
		// Resets the bar. A target of 0 is allowed because `paint` divides by at least 1.
		progressTarget = units;
		progress = 0;
		repaint();
	}

	public GameCanvas(startup midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);

		canvasHeight = getHeight();
		canvasWidth = getWidth();

		colorsAvailable = display.numColors();
		colorDisplay = display.isColor();

		game.setChooser(this);

		// The play area is at most 101 by 65 pixels and is centred below. For example, a 128x128
		// canvas gives offsetX (128-101+1)>>1 = 14 and offsetY (128-65+1)>>1 = 32.
		frameWidth = Math.min(canvasWidth, 101);
		frameHeight = Math.min(canvasHeight, 65);

		game = new Game(null);
		choiceValue = new ChoiceValue(0); // Initial decision = stay still

		// A manual back buffer is only needed when the platform does not double-buffer, and
		// `paint` uses it only in that case.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(canvasWidth, canvasHeight);
			backBufferGraphics = backBuffer.getGraphics();
		}

		state = 0;

		offsetX = (canvasWidth - frameWidth + 1) >> 1;
		offsetY = (canvasHeight - frameHeight + 1) >> 1;

		// Monochrome screens get black text on a white flash background in place of the colour
		// palette.
		if (colorDisplay) {
			flashColor = 0x000061;
			accentColor = 0xffff00;
			barColor = 0x00ff00;
			titleColor = 0x000080;
		} else {
			flashColor = 0xffffff;
			accentColor = 0x000000;
			barColor = 0x000000;
			titleColor = 0x000000;
		}

		initialized = true;
	}

	void setOverlay(Image overlay) {
		this.overlay = overlay;
		overlayX = canvasWidth >> 1;
		// Anchor point for the overlay, which `drawGame` draws centred on it. The point is
		// horizontally centred and sits the overlay's height plus 5 pixels above the canvas
		// bottom.
		overlayY = canvasHeight - this.overlay.getHeight() - 5;
	}

	/**
	 * Returns the same `ChoiceValue` object on every call, refreshed from the current key mask.
	 * Each call also scrolls the background 4 pixels and wraps it at the buffer height.
	 */
	public Choice choose(Scorable state) {
		choiceValue.setValue(inputMask);
		// Handle the background scrolling
		scrollY += 4;
		if (scrollY >= buffer.getHeight())
			scrollY -= buffer.getHeight();

		return choiceValue;
	}

	public void showNotify() {
		visible = true;
	}

	public void hideNotify() {
		visible = false;
	}

	public void reset() {
		choiceValue = new ChoiceValue(0);
	}

	public void stopGame() {
		// Ends the `run` loop after its current iteration.
		running = false;
		state = 0; // Invalidate

		if (thread != null)
			thread = null;
	}

	public void showScreen(int screen, String message) {
		result = 0;
		blink = false;
		scrollY = 0;
		inputMask = 0;

		// When called from the intro, this starts the demo: level 3 is driven by
		// `HeuristicChooser` and limited to `maxTicks`. From any other state it starts a real game
		// on the given screen, with this canvas as the chooser.
		if (state == 1) {
			game.setChooser(new HeuristicChooser()); // Use the heuristic
														// solution
			game.setup(3);
			elapsed = 0;
			maxTicks = defaultMaxTicks;

			state = 2;

		} else {
			game.setChooser(this);
			game.setup(screen);
			state = 3;
		}

		needsRedraw = true;
		repaint();
	}

	public void showTitle() {
		state = 0;
		stateTicks = 0;
		repaint();
	}

	public void showIntro() {
		state = 1; // Intro = state 1
		stateTicks = 0;
		repaint();
	}

	protected void keyRepeated(int keyCode) {

	}

	protected void keyPressed(int keyCode) {
		switch (state) {

		case 0:
			// Handle input for the loading screen
			if (keyCode == -10)
				midlet.handleLoadingKey();
			return;

		case 1:
		case 2:
			break;

		// Every path in this case returns, so play keys never reach the shared handling below.
		case 3:
			switch (keyCode) {
			case -7:
				midlet.handleGameSoftKey();
				return;
			case -10:
				midlet.handleSendKey(true);
				return;

			case Canvas.KEY_NUM2:
				/* Up */
				inputMask = (inputMask | 4)
						& (~8);
				return;
			case Canvas.KEY_NUM4:
				/* Left */
				inputMask = (inputMask | 1)
						& (~2);
				return;
			case Canvas.KEY_NUM6:
				/* Right */
				inputMask = (inputMask | 2)
						& (~1);
				return;
			case Canvas.KEY_NUM8:
				/* Down */
				inputMask = (inputMask | 8)
						& (~4);
				return;
			default:
				// Handle some game actions
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					/* Up */
					inputMask = (inputMask | 4) & (~8);
					return;
				case Canvas.LEFT:
					/* Left */
					inputMask = (inputMask | 1) & (~2);
					return;
				case Canvas.RIGHT:
					/* Right */
					inputMask = (inputMask | 2) & (~1);
					return;
				case Canvas.DOWN:
					/* Down */
					inputMask = (inputMask | 8) & (~4);
					return;
				default:
					/* Anything else clears the input */
					inputMask = 0;
					return;
				}

			}

		case 6:
		case 7:
			// Within the first 40 ticks of an end screen, a key pressed during ticks 5 to 24 jumps
			// ahead to tick 26, where the score is shown. The -7 and -10 keys then step back 6
			// ticks.
			if (stateTicks < 40) {
				if (stateTicks > 4 && stateTicks < 25)
					stateTicks = 26;
				if (keyCode == -7 || keyCode == -10)
					stateTicks -= 6;
			}
			break;

		default:
			return;
		}

		// Shared handling for the intro, demo and end screens
		switch (keyCode) {
		case -10:
			midlet.handleSendKey(false);
			break;
		case -7:
			midlet.handleSoftKey();
			break;
		default:
			// Other keys leave the demo at once, or return to a fresh intro once an end screen or
			// the intro has reached tick 40.
			if (state == 2 || stateTicks >= 40) {
				state = 1;
				stateTicks = 0;
				blink = false;
				repaint();
			}
			break;
		}
	}

	protected void keyReleased(int keyCode) {

		// Releases only clear the released direction's bit, so a held opposite key keeps its
		// effect.
		if (state == 3) {

			switch (keyCode) {
			case Canvas.KEY_NUM2:
				/* Up */
				inputMask &= ~4;
				break;
			case Canvas.KEY_NUM4:
				/* Left */
				inputMask &= ~1;
				break;
			case Canvas.KEY_NUM6:
				/* Right */
				inputMask &= ~2;
				break;
			case Canvas.KEY_NUM8:
				/* Down */
				inputMask &= ~8;
				break;
			default:
				// Handle some game actions
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					/* Up */
					inputMask &= ~4;
					break;
				case Canvas.LEFT:
					/* Left */
					inputMask &= ~1;
					break;
				case Canvas.RIGHT:
					/* Right */
					inputMask &= ~2;
					break;
				case Canvas.DOWN:
					/* Down */
					inputMask &= ~8;
					break;
				}

			}
		}

	}

	public void run() {

		// `frameEnd` marks the end of the previous frame. Subtracting the current time from it
		// plus the frame delay leaves only the part of the frame still to wait.
		long frameEnd = System.currentTimeMillis();
		long wait = 0;
		while (running) {

			if (pausePending) {
				pausePending = false;
				midlet.pause();
			}

			if (visible) {
				// Each frame marks the back buffer dirty, so paint redraws it from this frame's state.
				needsRedraw = true;
				switch (state) {

				case 1:
					// Collects garbage during the first two intro frames. After 80 more ticks,
					// `showScreen` is called while still in state 1, so the intro always leads to
					// the demo.
					if (stateTicks < 2)
						System.gc();
					if (stateTicks < 80) {
						stateTicks++;
					} else {
						stateTicks = 0;
						showScreen(startScreen, null);
					}
					break;

				// Automatic fast-forwarding demo mode
				case 2:
					// `stateTicks` rises twice per frame here (here and in the `maxTicks` test),
					// so bit 0x10 makes `blink` flip every 8 frames.
					blink = ((stateTicks++ & 0x10) != 0);

					game.step();
					// Spool the background up
					scrollY += 4;
					if (scrollY >= background.getHeight())
						scrollY -= background.getHeight();

					Level currentState = (Level) game.getState();
					if (currentState.getFinished() == 1
							|| (++stateTicks > maxTicks)) {
						// The game has completed successfully
						state = 1;
						result = currentState.getScore();
						stateTicks = 0;
					}
					repaint();

					break;

				// Normal game state
				case 3:
					game.step();
					stateTicks = 0;
					currentState = (Level) game.getState();
					if (currentState.getFinished() == 1) {
						// The game has completed successfully
						state = 7;
						result = currentState.getScore();
					}
					// The state changed? Animate it
					switch (currentState.getOutcome()) {
					case 1:
						state = 5;
						break;
					case 2:
						state = 5;
						break;
					case 3:
						state = 4;
						dropY = -sprite.getHeight();
						playerY = currentState.getPlayerY();
						result = currentState.getScore();
						break;
					}

					repaint();
					break;

				case 4:
					// While the sprite is above row 32, the player is slid 2 pixels per frame
					// toward x = 36. The sprite descends 4 pixels per frame only while the player
					// is within 10 pixels of that point. For example, a 16-pixel sprite starts at
					// -16 and needs 12 aligned frames to reach 32.
					if (dropY < (64 >> 1)) {
						// Spool the background up
						scrollY += 4;
						if (scrollY >= buffer.getHeight())
							scrollY -= buffer.getHeight();

						currentState = (Level) game.getState();
						int dx = (81 >> 1) - 4
								- currentState.getPlayerX();

						if (Math.abs(dx) < 2 * 5)
							dropY += 4;
						if (Math.abs(dx) > 2)
							if (dx < 0)
								currentState.setPlayerX(currentState.getPlayerX() - 2);
							else
								currentState.setPlayerX(currentState.getPlayerX() + 2);

					} else {
						// After the drop, the player moves up 4 pixels per frame until `playerY`
						// falls below -15, and then the end screen in state 6 starts.
						if ((15 + playerY) >= 0)
							playerY -= 4;
						else
							state = 6;
					}

					repaint();
					break;

				case 5:
					// Case 3 resets `stateTicks` to 0 on each frame, so this blinks for ticks 0 to
					// 5. On the seventh frame it resets the game and returns to play.
					if (stateTicks++ >= blinkLimit) {
						game.reset();
						inputMask = 0;
						state = 3;
						stateTicks = 0;
					} else
						blink = !blink;
					repaint();
					break;

				case 6:
				case 7:
					// The score is reported on each frame from tick 25 until the tick passes 40,
					// and then control returns to the intro.
					if (stateTicks++ > 40) { // Back to state 1
						stateTicks = 0;
						state = 1;

					} else if (stateTicks >= 25) {
						midlet.reportScore(game.getState().getScore());
					}

					repaint();
					break;
				}
			}

			long ts = System.currentTimeMillis();
			// For example, with a 100 ms delay and 30 ms of work, `wait` is 70.
			wait = frameEnd + (frameDelays[state] - System.currentTimeMillis());

			try {
				// During play, the thread yields in a loop until `wait` minus 10 ms has passed.
				// The other states sleep, and they skip the sleep when the frame already overran.
				if ((state == 3)) {
					while ((System.currentTimeMillis() - ts) < (wait - 10))
						Thread.yield();
				} else {
					if (wait > 0) // Handle negative wait
						Thread.sleep(wait);
				}
			} catch (Exception ex) {
			}
			frameEnd = System.currentTimeMillis();
		}
	}

	protected void drawGame(Graphics g) {

		// Draws two copies of the background, one directly above the other, so the vertical scroll
		// wraps with no gap.
		bufferGraphics.drawImage(background, 0, scrollY - background.getHeight(),
				Graphics.TOP | Graphics.LEFT);
		bufferGraphics.drawImage(background, 0, scrollY, Graphics.TOP | Graphics.LEFT);
		Level currentState = (Level) game.getState();
		Tile[] items = currentState.getItems();

		Image image = null;
		for (int i = 0; i < items.length; i++) {

			// Tile kinds 0 to 3 map to images 7 to 10. Any other kind is not drawn.
			switch (items[i].kind) {
			case 0:
				image = images[7];
				break;
			case 1:
				image = images[8];
				break;

			case 2:
				image = images[9];
				break;
			case 3:
				image = images[10];
				break;
			default: {
				continue;
			}
			}
			bufferGraphics.drawImage(image, itemOffsetX + items[i].lane,
					items[i].pos + itemOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		// During the drop, the row saved at the transition is used, because `run` moves it
		// independently of the level.
		int currentPlayerY = playerY;
		if (state != 4)
			currentPlayerY = currentState.getPlayerY() + itemOffsetY;

		// During a collision, the hit image (6) appears only on frames where `blink` is off, which
		// makes it flash.
		if (state == 5) { // Collision = Check for blinking state
			if (!blink)
				bufferGraphics.drawImage(images[6], itemOffsetX
						+ currentState.getPlayerX(), currentPlayerY, Graphics.TOP | Graphics.LEFT);
		} else {
			bufferGraphics.drawImage(images[5], itemOffsetX
					+ currentState.getPlayerX(), currentPlayerY, Graphics.TOP | Graphics.LEFT);
		}

		// Draw the falling sprite
		if (state == 4)
			bufferGraphics.drawImage(
					sprite,
					itemOffsetX
							+ ((81 - sprite.getWidth()) >> 1),
					dropY, Graphics.TOP | Graphics.LEFT);

		g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

		if (state != 2)
			for (int i = 0; i < currentState.getLives(); i++) {
				// Lives are laid out right to left from 10 pixels inside the background's right
				// edge, each spaced its width plus 2 pixels. In the demo, the title overlay blinks
				// instead.
				g.drawImage(lifeImage, offsetX + background.getWidth()
						- (i + 1) * (lifeImage.getWidth() + 2) - 10, offsetY
						+ background.getHeight() - lifeImage.getHeight() - 2,
						Graphics.TOP | Graphics.LEFT);
			}
		else
			if (blink && overlay != null)
				g.drawImage(overlay, overlayX, overlayY, Graphics.VCENTER
						| Graphics.HCENTER);
		needsRedraw = false;
	}

	protected void paint(Graphics g) {
		switch (state) {
		case 0: // Loading screen
			g.setColor(0xffffff);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(titleColor);

			Font font = Font.getDefaultFont();
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
					Font.SIZE_SMALL));
			g.drawString(loadingText, (canvasWidth >> 1),
					(canvasHeight >> 1) - 13, Graphics.TOP
							| Graphics.HCENTER);
			g.setColor(barColor);
			g.drawRect((canvasWidth - 40) >> 1, (((canvasHeight - 15) >> 1) + 10),
					40, 6);
			// The fill is proportional to progress. For example, 20 of 80 units fills 40*20/80 =
			// 10 of the 40 pixels.
			g.fillRect((canvasWidth - 40) >> 1, (((canvasHeight - 15) >> 1) + 10),
					40 * progress / Math.max(1, progressTarget), 6);
			g.setFont(font);
			break;

		case 1:
			g.setColor(0xffffff);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.drawImage(getImage(0), (canvasWidth >> 1),
					(canvasHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);

			g.drawImage(hudImage, canvasWidth - 2, canvasHeight - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 6:
		case 7:
			g.setColor(flashColor);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(accentColor);

			// The first 25 ticks of an end screen show image 1 after a finished level (state 7) or
			// image 2 after the drop (state 6). After that, the score text is shown.
			if (stateTicks > 25) {
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
						Font.SIZE_SMALL));
				g.drawString(scoreLabel + game.getState().getScore(),
						(canvasWidth >> 1), (canvasHeight >> 1),
						Graphics.TOP | Graphics.HCENTER);
			} else {
				g
						.drawImage(
								getImage((state == 7) ? 1
										: 2), (canvasWidth >> 1),
								(canvasHeight >> 1), Graphics.VCENTER
										| Graphics.HCENTER);

				g.drawImage(hudImage, canvasWidth - 2, canvasHeight - 1,
						Graphics.BOTTOM | Graphics.RIGHT);

			}

			break;

		default:

			if (isDoubleBuffered()) {
				drawGame(g);
			} else {
				if (needsRedraw) {
					drawGame(backBufferGraphics);
				}
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(hudImage, canvasWidth - 2, canvasHeight - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;
		}

	}

	private Image getImage(int index) {
		if (images[index] != null)
			return images[index];
		// With no preloaded image, this decodes the stored bytes again on every call.
		return Image.createImage(imageData[index], 0, imageData[index].length);

	}

	public boolean isPlaying() {
		// Counts the collision blink as playing, since it returns to play by itself.
		return state == 3 || state == 5;
	}

	/**
	 * Restores play on the current game without calling `setup`, unlike `showScreen`.
	 */
	public void startPlaying() {
		result = 0;
		blink = false;
		scrollY = 0;
		inputMask = 0;
		game.setChooser(this);
		state = 3;
		needsRedraw = true;
		repaint();
	}

}
