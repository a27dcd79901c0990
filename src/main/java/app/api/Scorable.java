package app.api;

/** Provides an interface for all items as hidden score. */
public interface Scorable {
	/**
	 * Level derives this from collected, dodged and elapsed steps, weighted per level.
	 */
	int getScore();
}
