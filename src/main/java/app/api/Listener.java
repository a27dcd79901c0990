/*
 * Callback through which Game reports integer event codes to its host.
 */
package app.api;

public interface Listener {
	void onEvent(int event);
}
