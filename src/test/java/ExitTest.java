/*
 * Starts its own emulator, chooses Exit and expects the MIDlet gone and the canvas state 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheGame() throws Exception {
		Phone.start();
		Phone.choose("Exit");
		assertTrue(Phone.waitFor(5, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet));
		assertEquals(0, Phone.canvas.state);
	}
}
