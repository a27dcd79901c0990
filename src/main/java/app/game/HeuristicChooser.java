/*
 * Steers the player with a direction bitmask that bounces off the field edges. choose flips a bit
 * when the next 2-unit move would reach an edge and returns one reused ChoiceValue, which reset
 * must create first.
 */
package app.game;

import app.api.Choice;
import app.api.Chooser;
import app.api.Scorable;

/** Implements a handcraft heuristic controller. */
public class HeuristicChooser implements Chooser {
	protected ChoiceValue state;
	protected int flags;

	public Choice choose(Scorable level) {
		int x = ((Level)level).getPlayerX();
		int y = ((Level)level).getPlayerY();
		int command = flags;
		// bits: 1 = left, 2 = right, 4 = up, 8 = down
		if (x-2 <= 0) {
			command &= ~1;
			command |= 2;
		}
		else if (x+2 + 10 >= 81) {
			command &= ~2;
			command |= 1;
		}
		if (y-2 <= 0) {
			command &= ~4;
			command |= 8;
		}
		else if (y+2 >= 49) {
			command &= ~8;
			command |= 4;
		}

		if (command != flags) {
			flags = command;
		}

		state.setValue(flags);
		return state;
	}

	public void reset() {
		flags = 1 | 4; // left and up
		state = new ChoiceValue(flags);
	}
}
