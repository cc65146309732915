/*
 * Drives the menus through Phone and reads the canvas's private state and menuIndex after each
 * key. On start, state must run -2, -1, then 0; state 6 is the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void startShowsSplashLoadingTitleThenTheMenu() throws Exception {
		final Phone phone = Phone.start();
		assertEquals(-2, phone.get("state"));
		phone.await("state", -1);
		phone.await("state", 0);
		phone.key(Phone.SELECT);
		assertEquals(6, phone.get("state"));
		// The main menu has six entries, 0 to 5, and wraps both ways. LEFT from 0 gives 5, six
		// RIGHTs come back round to 5, and one more RIGHT gives 0.
		phone.key(Phone.LEFT);
		assertEquals(5, phone.get("menuIndex"));
		for (int i = 0; i < 6; ++i) {
			phone.key(Phone.RIGHT);
		}
		assertEquals(5, phone.get("menuIndex"));
		phone.key(Phone.RIGHT);
		assertEquals(0, phone.get("menuIndex"));
	}

	@Test
	public void settingsStoreTheSoundChoiceForTheNextStart() throws Exception {
		final Phone phone = Phone.start().toMenu();
		// Two RIGHTs reach entry 2, which opens settings as state 10.
		phone.key(Phone.RIGHT);
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		assertEquals(10, phone.get("state"));
		assertTrue(phone.is("soundOn"));
		phone.key(Phone.RIGHT);
		assertFalse(phone.is("soundOn"));
		// The keypad digits switch sound as the arrows do: '4' turns it back on and '6' off. The
		// restart must then read that off from the record store.
		phone.key('4');
		assertTrue(phone.is("soundOn"));
		phone.key('6');
		phone.key(Phone.SOFT_LEFT);
		assertEquals(6, phone.get("state"));

		assertFalse(phone.restart().is("soundOn"));
	}

	@Test
	public void helpAndAboutReturnToTheMenu() throws Exception {
		final Phone phone = Phone.start().toMenu();
		phone.key(Phone.LEFT);
		phone.key(Phone.LEFT);
		phone.key(Phone.SELECT);
		assertEquals(8, phone.get("state"));
		phone.key(Phone.SELECT);
		assertEquals(8, phone.get("state"));
		phone.key(Phone.SOFT_LEFT);
		assertEquals(6, phone.get("state"));
		phone.key(Phone.LEFT);
		phone.key(Phone.SELECT);
		assertEquals(7, phone.get("state"));
		phone.key(Phone.SOFT_LEFT);
		assertEquals(6, phone.get("state"));
	}

	@Test
	public void exitRunsItsFramesAndDestroysTheMidlet() throws Exception {
		final Phone phone = Phone.start().toMenu();
		// One LEFT from entry 0 reaches entry 5, exit, as state 18. The join lets all its frames
		// run before they are counted.
		phone.key(Phone.LEFT);
		phone.key(Phone.SELECT);
		assertEquals(18, phone.get("state"));
		phone.canvas.gameThread.join(10000L);
		assertEquals(15, phone.get("motoFrames"));
		assertNull(MIDletBridge.getMIDletContext(phone.midlet));
	}
}
