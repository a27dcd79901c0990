/*
 * Holds one level's mutable state, which Game edits directly within the package: lives, time left,
 * player position, outcome, counters and a pool of reusable tiles. The level number fixes the pool
 * size, the cap on rising items and the spawn cutoff; getScore weights collected, dodged and
 * elapsed time by a per-level factor.
 */
package app.game;

import app.api.Scorable;

/** Implements a level of catching game. */
public class Level implements Scorable {
	protected int lives;
	protected int timeLeft;
	protected int playerX;
	protected int playerY;
	/**
	 * Set by Game: 0 none, 1 out of bounds, 2 hit an item, 3 time up.
	 */
	protected int outcome;
	protected int finished;
	protected int collected = 0;
	protected int dodged = 0;
	protected int level;
	/**
	 * Cap on alive rising items; spawnCutoff is the timeLeft below which they may spawn.
	 */
	protected int maxActive;
        protected int spawnCutoff;
	protected Tile[] items;

	public Level(int level) {
		this.level = level;
		switch (level) {
			case 0:
				items = new Tile[20];
                                maxActive = 3;
                                spawnCutoff = 2667;
				break;
			case 1:
				items = new Tile[30];
                                maxActive = 5;
                                spawnCutoff = 3000;
				break;
			case 2:
				items = new Tile[45];
                                maxActive = 8;
                                spawnCutoff = 3334;
				break;
			case 3:
				maxActive = 0;
                                spawnCutoff = 0;
				items = new Tile[0];
				break;
		}
		initItems();
		timeLeft = 4000;
		lives = 3;
		outcome = 0;
		playerX = 35;
		playerY = 24;
		finished = 0;
	}

	public int getLives() {
		return lives;
	}

	public int getTimeLeft() {
		return timeLeft;
	}

	public Tile[] getItems() {
		return items;
	}

	public int getPlayerX() {
		return playerX;
	}

	public int getPlayerY() {
		return playerY;
	}

	public void setPlayerX(int x) {
		playerX = x;
	}

	protected void initItems() {
		for (int i=0; i < items.length; i++)
			items[i] = new Tile(-1,-1,4, 0);
	}


	public int getFinished() {	return finished; }

	public int getScore() {
		int collectedWeight = 0;
		int dodgedWeight = 0;
		int timeWeight = 0;
		switch (level) {
			case 0:
				collectedWeight = 2;
				dodgedWeight = 2;
				timeWeight = 2;
				break;
			case 1:
				collectedWeight = 4;
				dodgedWeight = 4;
				timeWeight = 4;
				break;
			case 2:
				collectedWeight = 5;
				dodgedWeight = 5;
				timeWeight = 5;
				break;
		}
		// Elapsed time counts once per 20 steps; e.g. level 1, 3 collected, 2 dodged, timeLeft
		// 3800 gives 12+8+40 = 60. Level 3 keeps all weights 0.
		return collectedWeight*collected + dodgedWeight*dodged + timeWeight*((4000 - timeLeft)/20);
	}

	public int getOutcome() {
		return outcome;
	}
}
