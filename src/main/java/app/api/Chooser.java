package app.api;

/** Provides an interface for all items which choose one choice. */
public interface Chooser {
	/**
	 * Game calls this once per step and casts the result to ChoiceValue; reset runs on every
	 * setup.
	 */
	Choice choose(Scorable state);
	void reset();
}
