/*
 * Unit tests for Game and Level, reaching their package fields directly. Each test gets a fresh
 * Game on level 0 whose chooser always returns the shared command, so setting command's bits
 * decides the next step's movement. Its event sink records every number Game reports into events.
 * Tiles are set by hand with place, step runs one game step, and the fields and events are
 * checked.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import app.api.Choice;
import app.api.Chooser;
import app.api.Scorable;
import app.random.BoundedRandom;

public class GameTest {
	private ArrayList<Integer> events = new ArrayList<Integer>();
	private ChoiceValue command = new ChoiceValue(0);
	private Game game;
	private Level level;

	@Before
	public void setUp() {
		game = newGame();
		game.setup(0);
		level = game.state;
		events.clear();
	}

	private Game newGame() {
		Game g = new Game(events::add);
		g.setChooser(new Chooser() {
			public Choice choose(Scorable state) {
				return command;
			}

			public void reset() {
			}
		});
		return g;
	}

	/**
	 * Overwrites one of the level's own Tile objects, so the game sees the change.
	 */
	private Tile place(int index, int lane, int pos, int kind, int speed) {
		Tile tile = level.items[index];
		tile.lane = lane;
		tile.pos = pos;
		tile.kind = kind;
		tile.speed = speed;
		return tile;
	}

	@Test
	public void scoreWeighsCollectedDodgedAndElapsedStepsByLevel() {
		// Scores per level for 3 collected, 2 dodged and 100 steps gone from 4000; level 3 scores
		// 0.
		int[] expected = { 20, 40, 50, 0 };
		for (int i = 0; i < 4; i++) {
			Level l = new Level(i);
			l.collected = 3;
			l.dodged = 2;
			l.timeLeft = 3900;
			assertEquals(expected[i], l.getScore());
		}
	}

	@Test
	public void playerMovesWithinTheFieldHeightAndLosesALifeOutsideItsWidth() {
		command.setValue(1 | 2 | 4); // left beats right
		level.playerY = 1;
		game.step();
		// Left moves x from 35 to 33, and up from y 1 stops at 0, the top of the field.
		assertEquals(33, level.playerX);
		assertEquals(0, level.playerY);
		command.setValue(8);
		level.playerY = 48;
		game.step();
		// Down from 48 stops at 49, the bottom.
		assertEquals(49, level.playerY);

		command.setValue(2);
		level.playerX = 69;
		game.step();
		// Right from x 69 leaves the width, giving outcome 1 and one life fewer.
		assertEquals(1, level.outcome);
		assertEquals(2, level.lives);
		level.lives = 0;
		game.step();
		assertEquals(1, level.finished);
		// Event 3 marks the lost life; event 1 follows when a step runs with no lives left.
		assertEquals(Arrays.asList(3, 1), events);
	}

	@Test
	public void anItemOnThePlayerCostsALifeAndANewRoundClearsTheItems() {
		place(0, 39, 20, 0, 0);
		place(1, 0, 40, 2, 0);
		game.spawnCount = 1;
		game.step();
		assertEquals(2, level.outcome);
		assertEquals(2, level.lives);
		// The time left stays at 4000 on a step that ends in a hit.
		assertEquals("no tick on a hit", 4000, level.timeLeft);
		assertEquals(Arrays.asList(3), events);
		level.lives = 0;
		game.step();
		assertEquals(1, level.finished);
		assertEquals("the last life runs out", Arrays.asList(3, 1), events);

		game.reset();
		assertEquals(0, level.outcome);
		assertEquals(35, level.playerX);
		assertEquals(24, level.playerY);
		for (Tile tile : level.items)
			assertEquals(4, tile.kind);
		game.step();
		assertEquals("rising items may spawn again", 0, game.spawnCount);

		// setup clears spawnCount even when it stood at maxActive.
		game.spawnCount = level.maxActive;
		game.setup(0);
		game.step();
		assertEquals(0, game.spawnCount);
	}

	@Test
	public void itemsMeetRetireAndCount() {
		// The falling and the rising tile meet in lane 0: they become kinds 1 and 3 with speed 4.
		// The tiles at pos 62 and -13 retire to kind 4 and count as dodged.
		Tile falling = place(0, 0, 30, 0, 2);
		Tile rising = place(1, 0, 40, 2, -2);
		Tile bottom = place(2, 13, 62, 3, 2);
		Tile top = place(3, 65, -13, 2, -2);
		game.spawnCount = 2;
		level.timeLeft = 100; // nothing spawns into the retired items
		game.partitionItems();
		game.step();
		assertEquals(1, falling.kind);
		assertEquals(3, rising.kind);
		assertEquals(4, falling.speed);
		assertEquals(4, rising.speed);
		assertEquals(4, bottom.kind);
		assertEquals(4, top.kind);
		assertEquals(2, level.dodged);
		assertEquals(1, level.collected);
		assertEquals(0, game.spawnCount);
	}

	@Test
	public void timeUpFinishesTheGame() {
		// Running out of time gives outcome 3, finishes the level and reports event 2.
		level.timeLeft = 1;
		game.step();
		assertEquals(3, level.outcome);
		assertEquals(1, level.finished);
		assertEquals(Arrays.asList(2), events);

		game.setup(3); // the demo's level
		game.state.timeLeft = 1;
		game.step();
		assertEquals(1, game.state.finished);
	}

	@Test
	public void spawnsTakeOnlyInactiveTiles() {
		game.random = new BoundedRandom(0) {
			public int nextInt(int m) {
				// nextInt(20) gives 10, nextInt(30) gives 15, and any other bound gives 0, fixing
				// the spawn places.
				return m == 20 ? 10 : m == 30 ? 15 : 0;
			}
		};
		level.timeLeft = 2000;
		game.step();
		int[] kinds = new int[5];
		for (Tile tile : level.items)
			kinds[tile.kind]++;
		assertEquals("falling in lanes 0, 26 and 52", 3, kinds[0]);
		assertEquals(1, kinds[2]);

		// With every tile active, a step takes none of them for a spawn.
		for (int i = 0; i < level.items.length; i++)
			place(i, 0, 30, 0, 0);
		game.step();
		for (Tile tile : level.items)
			assertEquals(0, tile.kind);
	}

	@Test
	public void saveAndLoadKeepTheGame() throws Exception {
		place(0, 65, -13, 2, -2);
		place(1, 13, 40, 0, 2);
		level.lives = 1;
		level.outcome = 2;
		level.playerX = 20;
		level.playerY = 7;
		level.timeLeft = 1234;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		game.save(out);

		Game loaded = newGame();
		// Set to 3 beforehand, spawnCount reads 1 after load, so load does not keep the old value.
		loaded.spawnCount = 3;
		loaded.load(new ByteArrayInputStream(out.toByteArray()));
		Level l = loaded.state;
		assertEquals(Arrays.asList(0), events);
		assertEquals(1, loaded.spawnCount);
		assertEquals(-13, l.items[0].pos);
		assertEquals(65, l.items[0].lane);
		assertEquals(-2, l.items[0].speed);
		assertEquals(0, l.items[1].kind);
		assertEquals(4, l.items[2].kind);
		assertEquals(1, l.lives);
		assertEquals(2, l.outcome);
		assertEquals(20, l.playerX);
		assertEquals(7, l.playerY);
		assertEquals(1234, l.timeLeft);

		// The MIDlet's save slot holds 190 bytes, the size of a level 2 game.
		out.reset();
		loaded.setup(2);
		loaded.save(out);
		assertEquals(190, out.size());
	}

	@Test
	public void heuristicTurnsOnlyNearTheEdges() {
		// At 40, 20 it goes left and up; near the top-left corner it turns right and down. It
		// keeps that direction at x 40 and turns back only near the bottom-right corner.
		HeuristicChooser chooser = new HeuristicChooser();
		chooser.reset();
		level.playerX = 40;
		level.playerY = 20;
		assertEquals(1 | 4, ((ChoiceValue) chooser.choose(level)).getValue());
		level.playerX = 2;
		level.playerY = 2;
		assertEquals(2 | 8, ((ChoiceValue) chooser.choose(level)).getValue());
		level.playerX = 40;
		assertEquals(2 | 8, ((ChoiceValue) chooser.choose(level)).getValue());
		level.playerX = 69;
		level.playerY = 47;
		assertEquals(1 | 4, ((ChoiceValue) chooser.choose(level)).getValue());
	}
}
