package app.api;

/** Provides an interface for observation of an application. */
public interface Observer {
	void onUpdate(int score);
}
