/*
 * Tests HighScoreStore on an in-memory record store manager installed before each test, so every
 * test starts empty. Opened this way, the store keeps three top places, 10 data bytes an entry and
 * room for one named entry. The tests cover top-score order and eviction, flags, settings and
 * entries across a reopen, the refusals and removal.
 */
package app.storage;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class HighScoreStoreTest {
	@Before
	public void emptyRecordStores() {
		new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
	}

	private static HighScoreStore open() throws IOException {
		return new HighScoreStore("test", 10, 8, 1, 3);
	}

	@Test
	public void topScoresStayInOrderAndKeepTheirCount() throws Exception {
		HighScoreStore store = open();
		store.insertTop("a", 30);
		store.insertTop("b", 50);
		store.insertTop("c", 10);
		// "d" ties "a" at 30 and goes ahead of it, and "c" at 10 drops out of the three places.
		store.insertTop("d", 30);
		String[] names = { "b", "d", "a" };
		int[] scores = { 50, 30, 30 };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], store.getTopName(i));
			assertEquals(scores[i], store.getTopScore(i));
		}
		// The last score is the third place's.
		assertEquals(30, store.getLastScore());
		store.saveHeader();
		// Reopening reads back the table saveHeader wrote.
		store = open();
		assertEquals("b", store.getTopName(0));
		assertEquals(30, store.getTopScore(2));
		assertNotEquals("c", store.getTopName(2));
	}

	@Test
	public void flagsSettingsAndSlotsSurviveAReopen() throws Exception {
		HighScoreStore store = open();
		// A new store reads flags 0 to 2 as true and setting 6 as -1.
		assertTrue(store.getFlag(0) && store.getFlag(1) && store.getFlag(2));
		assertEquals(-1, store.getSetting(6));
		store.setFlag(1, false);
		store.setFlag(6, true);
		store.setSetting(6, 100);
		store.saveEntry("game", new byte[] { 1, 2 });
		store = open();
		assertTrue(store.getFlag(0) && !store.getFlag(1) && store.getFlag(2));
		// Flag 6 set true reads false after the reopen, while setting 6 keeps 100.
		assertFalse(store.getFlag(6));
		assertEquals(100, store.getSetting(6));
		DataInputStream in = store.readEntry("game");
		assertEquals(1, in.readByte());
		assertEquals(2, in.readByte());
		// Two bytes were written, yet eight more follow, so an entry reads back at the full 10
		// bytes.
		assertEquals("padded to the data size", 8, in.available());
	}

	@Test
	public void aFullStoreAndTooLongDataAreRefused() throws Exception {
		HighScoreStore store = open();
		store.saveEntry("a", new byte[] { 1 });
		store.saveEntry("a", new byte[] { 2 });
		// Saving under a name already stored overwrites its slot.
		assertEquals("the same name reuses its slot", 2, store.readEntry("a").readByte());
		try {
			// With "a" taking the only slot, a second name has no room.
			store.saveEntry("b", new byte[] { 3 });
			fail("no free slot");
		} catch (IOException e) {
		}
		try {
			store.saveEntry("a", new byte[11]);
			fail("longer than the data size");
		} catch (IOException e) {
		}
		store.removeEntry("a");
		// Removing frees the slot, and readEntry gives null for a name not stored.
		assertNull(store.readEntry("a"));
		store.saveEntry("b", new byte[] { 3 });
		assertEquals(3, store.readEntry("b").readByte());
	}
}
