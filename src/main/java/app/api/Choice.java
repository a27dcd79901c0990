package app.api;

/** Provides an interface for all items as a choice one of choices. */
public interface Choice {
}
