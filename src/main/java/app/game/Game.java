package app.game;

import app.api.Chooser;
import app.api.Listener;
import app.api.Playable;
import app.api.Scorable;
import app.random.BoundedRandom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Implements a catching game. */
public class Game implements Playable {
	protected Level state;
        /**
         * Rising holds kind 2, inactive holds kind 4 and falling holds every other kind.
         * partitionItems rebuilds all three lists.
         */
        protected int risingCount;
        protected Tile[] risingItems;
	protected int inactiveCount;
        protected Tile[] inactiveItems;
        protected int fallingCount;
        protected Tile[] fallingItems;
        protected int spawnCount;
	protected BoundedRandom random;
	protected Chooser chooser;
	protected int levelNumber;
	protected int lowCount = 0;
	protected int highCount = 0;
	protected Listener listener = null;

	public Game(Listener listener) {
		this.listener = listener;
		// The seed comes from the clock, so spawn patterns differ from run to run.
		random = new BoundedRandom(System.currentTimeMillis());
	}

	protected boolean isOutOfBounds() {
		// The player spans x to x + 10 and must stay inside a field 81 wide.
		return !(state.getPlayerX() >= 0 && state.getPlayerX() + 10 < 81);
        }

	/**
	 * With null, this finds an item overlapping the player. Otherwise it finds the first falling
	 * item in the given item's lane within 15 of its pos.
	 */
	protected Tile findItem(Tile item) {
		if (item == null) {
			// Lanes are 13 apart. For playerX 35 the two lanes checked are 26 and 39.
			int leftLane = state.playerX / 13 * 13; // Floor
			int rightLane = (state.playerX + 10) / 13 * 13; // Floor
			for (int i = 0; i < fallingCount; i++) {
				Tile candidate = fallingItems[i];
				if (candidate.lane == leftLane || candidate.lane == rightLane) {
					int y_diff = Math.abs(state.playerY - candidate.pos);
					int x_diff = Math.abs(state.playerX - candidate.lane);
					if (y_diff < 15 && x_diff < 10)
						return candidate;
				}
			}
			for (int i = 0; i < risingCount; i++) {
				Tile candidate = risingItems[i];
				if (candidate.lane == leftLane || candidate.lane == rightLane) {
					int y_diff = Math.abs(state.playerY - candidate.pos);
					int x_diff = Math.abs(state.playerX - candidate.lane);
					if (y_diff < 15 && x_diff < 10)
						return candidate;
				}
			}
			return null;

		}
		else {
			int lane = item.lane;
			int pos = item.pos;
			// fallingItems comes from the last partition, so during advanceItems it ignores kind
			// changes made earlier in the same pass.
			for (int i = 0; i < fallingCount; i++) {
				Tile candidate = fallingItems[i];
				if (candidate.lane == lane) {
					int y_diff = Math.abs(candidate.pos - pos);
					if (y_diff <= 15) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only the kinds are reset. The counts stay at zero until the next partitionItems.
	 */
	protected void resetItems() {
		inactiveCount = 0;
		risingCount = 0;
		fallingCount = 0;

		Tile[] items = state.getItems();
		for (int i = 0; i < items.length; i++) {
			Tile item = items[i];
			item.kind = 4;
		}
	}

	/**
	 * lowCount counts falling items still above 15, which blocks new falling spawns. highCount
	 * counts rising items at 49 or lower on the field, which blocks new rising spawns.
	 */
	protected void partitionItems() {
		inactiveCount = 0;
		risingCount = 0;
		lowCount = 0;
		highCount = 0;
		fallingCount = 0;

		Tile[] items = state.getItems();
		for (int i = 0; i < items.length; i++) {
			Tile item = items[i];
			switch (item.kind) {
				case 4:
					inactiveItems[inactiveCount] = item;
					inactiveCount++;
					break;
				case 2:
					if (item.pos >= 49) highCount++;
					risingItems[risingCount] = item;
					risingCount++;
					break;
				default:
					if (item.pos < 15) lowCount++;
					fallingItems[fallingCount] = item;
					fallingCount++;
			}
		}
		// Rising items alive, counted anew after reset, setup and load have rebuilt the items.
		spawnCount = risingCount;
	}

	public void reset() {
		resetItems();
		state.playerX = 35;
		state.playerY = 24;
		state.outcome = 0;
	}

	protected void spawnItems() {
		int i = 0;
		if (lowCount == 0) {
	    	boolean skipLane = false;
	    	int laneIndex = 0;
	    	// This walks lanes 0, 13, ..., 65, and each lane spawns with a 1 in 21 chance. After a
	    	// spawn the next lane is skipped, so adjacent lanes never spawn together.
	    	while (laneIndex < 6 && i != inactiveCount) {
				if (skipLane) {
					skipLane = false;
				}
				else if (random.nextInt(20) == 10) {
					inactiveItems[i].kind = 0;
					inactiveItems[i].lane = laneIndex * 13;
					inactiveItems[i].pos = -15;
					inactiveItems[i].speed = 2;
					i++;
					skipLane = true;
				}
				laneIndex++;
	    	}
	    }
		// spawnCount limits rising items to maxActive and drops again when one retires or
		// collides.
		if (spawnCount == state.maxActive) return;
		// nextInt(5) is inclusive, giving lanes 0 to 65. Items start at 64 and move up by 2. A rising
		// item takes the next inactive tile that the falling spawns left.
		if (state.getTimeLeft() < state.spawnCutoff && highCount == 0 && i < inactiveCount) {
			Tile item = inactiveItems[i];
			if (random.nextInt(30) == 15) {			
				int laneIndex = random.nextInt(5);
	   		   	item.kind = 2;
	   		 	item.lane = laneIndex * 13;
	   	    	item.pos = 25 + 39;
	   	    	item.speed = -2;
				spawnCount++;
			}
		}
	}

	/**
	 * Falling items retire at 64 and count as collected. A rising item that meets a falling one,
	 * or leaves above -15, counts as dodged.
	 */
	protected void advanceItems() {
		Tile[] items = state.getItems();
		for (int i = 0; i < items.length; i++) {
			Tile item = items[i];
			switch (item.kind) {
				case 0:
				case 1:
				case 3:
					item.pos += item.speed;
					if ( item.pos >= 25+39 ) {
						item.kind = 4;
						state.collected++;
					}
					break;
				case 2:
					item.pos += item.speed;

					Tile other = findItem(item);
					if (other != null) {
						// item collision
						
						other.speed = 4;
						if (other.kind == 0) {
							other.kind = 1;
						} else {
							other.kind = 3;
						}

						item.speed = 4;
						// item is kind 2 here, so it always becomes 3.
						if (item.kind == 0) {
							item.kind = 1;
						} else {
							item.kind = 3;
						}

						state.dodged++;
						spawnCount--;
					} else if ( item.pos <= -15 ) {
						item.kind = 4;
						spawnCount--;
						state.dodged++;
					}
					break;
			}
		}
	}

	/**
	 * The lists are sized to the whole pool, so partitionItems can never overflow them.
	 */
	public void setup(int level) {
		state = new Level(level);
		levelNumber = level;
		risingItems = new Tile[state.getItems().length];
		inactiveItems = new Tile[state.getItems().length];
		fallingItems = new Tile[state.getItems().length];
		if (chooser != null) chooser.reset();
		if (listener != null) listener.onEvent(0);
	}

	/**
	 * Every field except timeLeft keeps only its low 8 bits. load must read the fields in this
	 * same order.
	 */
	public void save(OutputStream os) throws IOException {
		System.gc();
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeByte(levelNumber);

		Tile[] items = state.getItems();
		for (int i = 0; i < items.length; i++) {
			dos.writeByte(items[i].lane);
			dos.writeByte(items[i].pos);
			dos.writeByte(items[i].kind);
			dos.writeByte(items[i].speed);
		}
		dos.writeByte(state.lives);
		dos.writeByte(state.outcome);
		dos.writeByte(state.playerX);
		dos.writeByte(state.playerY);
		dos.writeInt(state.timeLeft);
		dos.writeByte(state.finished);
		dos = null;
		System.gc();
	}

	public void load(InputStream is) throws IOException {
		System.gc();
		DataInputStream dis = new DataInputStream(is);
		levelNumber = dis.readByte();
		// setup rebuilds the Level, resets the chooser and fires event 0 before the saved fields
		// overwrite it.
		setup(levelNumber);

		Tile[] items = state.getItems();
		for (int i = 0; i < items.length; i++) {
			// lane and kind read back as 0 to 255; pos, speed, lives and the player coordinates
			// read back as -128 to 127.
			items[i].lane = dis.readUnsignedByte();
			// positions can be negative while an item enters the field
			items[i].pos = dis.readByte();
			items[i].kind = dis.readUnsignedByte();
			items[i].speed = dis.readByte();
		}
		state.lives = dis.readByte();
		state.outcome = dis.readByte();
		state.playerX = dis.readByte(); 
		state.playerY = dis.readByte(); 
		state.timeLeft = dis.readInt();
		state.finished = dis.readByte();
		// The lists must be rebuilt from the loaded kinds before step or spawnItems use them.
		partitionItems();
		dis = null;
		System.gc();
	}

	/** Progress the level by one time step. */
	public void step() {
		// Without a chooser the game does not advance at all.
		if (chooser == null) return;
		ChoiceValue command = (ChoiceValue)chooser.choose(state);
		// When both bits of a pair are set, left beats right and up beats down. y is clamped to
		// 0..49 but x is not.
		int c = command.getValue();
		// bits: 1 = left, 2 = right, 4 = up, 8 = down
		if ((c & 1) != 0) {
			state.playerX -= 2;
		}
		else if ((c & 2) != 0) {
			state.playerX += 2;
		}
		if ((c & 4) != 0) {
			int y = state.playerY;
			y -= 2;
			if (y<0) state.playerY = 0;
			else state.playerY = y;
		}
		else if ((c & 8) != 0) {
			int y = state.playerY;
			y += 2;
			if (y > 49) {
				state.playerY = 49;
			} else {
				state.playerY = y;
			}
		}

		// level 3 has no items to move
		// Items move before the lists are rebuilt, so the bounds and collision checks see this
		// step's positions.
		if (levelNumber != 3) advanceItems();
		partitionItems();

		if (isOutOfBounds()) {
			state.outcome = 1; // out of bounds
			state.lives--;
			if (state.lives < 0) { 
				state.finished = 1;
				if (listener != null) listener.onEvent(1);
			} else if (listener != null) {
				listener.onEvent(3);
			}
			return;
		}

		// A hit returns early, so the timer does not tick and nothing spawns on that step.
		if (findItem(null) != null) {
			state.outcome = 2; // ran into an item
			state.lives--;
			if (state.lives < 0) {
				state.finished = 1;
				if (listener != null) listener.onEvent(1);
			} else if (listener != null) {
				listener.onEvent(3);
			}
			return;
		}

		state.timeLeft--;
		if (state.timeLeft <= 0) {
			state.outcome = 3; // time is up
			state.finished = 1;
			if (listener != null) listener.onEvent(2);
		}
		if ( state.timeLeft > 128 ) // No spawning in the last 128 steps.
			spawnItems();
	}

	/** Returns the current level state. */
	public Scorable getState() {
		return state;
	}

	/** Sets the state controller of an automaton. */
	public void setChooser(Chooser c) {
		chooser = c;
	}
}
