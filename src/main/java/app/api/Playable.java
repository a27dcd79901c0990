package app.api;

/** Provides an interface for all items as a game. */
public interface Playable {
}
