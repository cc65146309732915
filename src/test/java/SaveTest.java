/*
 * Covers the pause menu, state 9, and the record store "lv". Record 1 of that store holds the
 * level as one byte, and the tests read and write it with RecordStore.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
	@Test
	public void pauseMenuResumesSavesShowsItsScreensAndQuits() throws Exception {
		final Phone phone = Phone.start().newGame();
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(9, phone.get("state"));
		phone.key(Phone.UP);
		// The pause menu wraps like the main one: UP from 0 gives 5.
		assertEquals(5, phone.get("menuIndex"));
		phone.key(Phone.DOWN);
		assertEquals(0, phone.get("menuIndex"));
		phone.key(Phone.SELECT);
		assertEquals(2, phone.get("state"));
		// SOFT_RIGHT pauses and SOFT_LEFT resumes, so play is running again.
		phone.key(Phone.SOFT_RIGHT);
		phone.key(Phone.SOFT_LEFT);
		assertEquals(2, phone.get("state"));

		// Showing another screen, as a call does, pauses the game without a key.
		Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
		phone.await("state", 9);
		Display.getDisplay(phone.midlet).setCurrent(phone.canvas);

		// Entry 1 saves: state 15 while saving, then back to 9 with level 1 stored.
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		assertEquals(15, phone.get("state"));
		phone.await("state", 9);
		final RecordStore store = RecordStore.openRecordStore("lv", false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();

		// Entries 2 to 4 open screens 12, 11 and 13, each left with SOFT_LEFT; entry 5 then quits
		// to the title.
		final int[] screens = { 12, 11, 13 };
		for (int i = 0; i < screens.length; ++i) {
			phone.key(Phone.DOWN);
			phone.key(Phone.SELECT);
			assertEquals(screens[i], phone.get("state"));
			phone.key(Phone.SOFT_LEFT);
			assertEquals(9, phone.get("state"));
		}
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		phone.await("state", 0);
	}

	@Test
	public void loadProgressStartsTheStoredLevel() throws Exception {
		final Phone phone = Phone.start().toMenu();
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		phone.await("state", 2);
		assertEquals(1, phone.get("level"));
		phone.key(Phone.SOFT_RIGHT);
		while (phone.get("menuIndex") != 5) {
			phone.key(Phone.UP);
		}
		phone.key(Phone.SELECT);
		phone.await("state", 0);

		phone.key(Phone.SELECT);
		// Rewrites record 1 to level 2 before load progress, menu entry 1, reads it.
		final RecordStore store = RecordStore.openRecordStore("lv", false);
		store.setRecord(1, new byte[] { 2 }, 0, 1);
		store.closeRecordStore();
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		phone.await("state", 2);
		assertEquals(2, phone.get("level"));
	}
}
