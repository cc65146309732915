/*
 * Checks the paid SMS paths against the gateway, which refuses every send until a test calls
 * setAccepting(true). smsResult is 0 before any send and 2 after a refused one. Skipping asks on
 * state 17, and level 4 waits on state 16. levelUnlocked, set by an accepted send, survives a
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SmsTest {
	/** The level the skip prompt sends for, paid by the test's own call to the gateway. */
	private static void skip(final Phone phone) {
		final int level = phone.get("level");
		phone.key(Phone.POUND);
		phone.key(Phone.SOFT_RIGHT);
		phone.await("level", level + 1);
		// Skipping level 10 leads to the win screen, not to play, so there only level 11 is
		// awaited.
		if (level < 10) {
			phone.await("state", 2);
		}
	}

	@Test
	public void skipIsRefusedUnpaidAndClearsTheLevelWhenPaid() throws Exception {
		final Phone phone = Phone.start().newGame();
		// '#' opens the skip prompt; SOFT_LEFT declines it and SOFT_RIGHT sends.
		phone.key(Phone.POUND);
		assertEquals(17, phone.get("state"));
		assertEquals(0, phone.get("smsResult"));
		phone.key(Phone.SOFT_LEFT);
		assertEquals(2, phone.get("state"));
		phone.key(Phone.POUND);
		phone.key(Phone.SOFT_RIGHT);
		// A refused send keeps the prompt open and the level unchanged.
		assertEquals(2, phone.get("smsResult"));
		assertEquals(17, phone.get("state"));
		assertEquals(1, phone.get("level"));

		Connection.setAccepting(true);
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(14, phone.get("state"));
		phone.await("level", 2);
		phone.await("state", 2);
	}

	@Test
	public void levelFourWaitsForThePaidUnlockWhichIsKept() throws Exception {
		Phone phone = Phone.start().toMenu();
		final RecordStore store = RecordStore.openRecordStore("lv", true);
		// Stores level 3, so load progress starts there and clearing it reaches the lock on level
		// 4.
		store.addRecord(new byte[] { 3 }, 0, 1);
		store.closeRecordStore();
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		phone.await("state", 2);
		phone.clearLevel();
		phone.await("state", 16);
		assertEquals(0, phone.get("smsResult"));
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, phone.get("smsResult"));
		// A refused send leaves levelUnlocked[0] at 0.
		assertEquals(0, ((byte[]) phone.field("levelUnlocked"))[0]);
		phone.key(Phone.SOFT_LEFT);
		phone.await("state", 0);

		phone.key(Phone.SELECT);
		phone.key(Phone.SELECT);
		phone.await("state", 2);
		assertEquals(3, phone.get("level"));
		phone.clearLevel();
		phone.await("state", 16);
		Connection.setAccepting(true);
		phone.key(Phone.SOFT_RIGHT);
		phone.await("state", 2);
		assertEquals(4, phone.get("level"));

		phone = phone.restart();
		assertEquals(1, ((byte[]) phone.field("levelUnlocked"))[0]);
	}

	@Test
	public void clearingLevelTenShowsTheWinScreenAfterASavedGame() throws Exception {
		Phone phone = Phone.start().newGame();
		Connection.setAccepting(true);
		while (phone.get("level") < 10) {
			skip(phone);
		}
		// Pauses, then entry 1 saves level 10 for the restart to load.
		phone.key(Phone.SOFT_RIGHT);
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		phone.await("state", 9);

		phone = phone.restart().toMenu();
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		phone.await("state", 2);
		assertEquals(10, phone.get("level"));
		skip(phone);
		phone.await("state", 4);
		phone.await("winStage", 1);
		assertNotNull(phone.field("winImage"));
		phone.key(Phone.SELECT);
		phone.await("state", 0);
	}
}
