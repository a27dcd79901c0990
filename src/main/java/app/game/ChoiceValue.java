/*
 * Mutable integer command returned by a chooser; Game reads it as a direction bitmask after
 * casting.
 */
package app.game;

import app.api.Choice;

/** Implements a value as a choice. */
public class ChoiceValue implements Choice {
    protected int value;

    public void setValue(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public ChoiceValue(int value) {
        this.value = value;
    }
}
