/*
 * Plays level one through Phone's movement helpers. To reach rare cases quickly, it sets canvas
 * fields by reflection: a fixed Random seed for items, a clock at one second, a single life. Each
 * test starts its own phone, which first ends the former one's game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class PlayTest {
	@Test
	public void newGameShowsTheStoryThenStartsLevelOne() throws Exception {
		final Phone phone = Phone.start().toMenu();
		phone.key(Phone.SELECT);
		assertEquals(1, phone.get("state"));
		phone.key(Phone.SELECT);
		phone.await("state", 2);
		assertEquals(1, phone.get("level"));
		// seconds is only bounded below, since the clock may have ticked after the level began.
		assertEquals(3, phone.get("houseCount"));
		assertEquals(5, phone.get("lives"));
		assertEquals(2, phone.get("minutes"));
		assertTrue(phone.get("seconds") >= 9);
	}

	@Test
	public void walkingClimbingDroppingAndStrikingClearsTheLevel() throws Exception {
		final Phone phone = Phone.start().newGame();
		phone.walkTo(1);
		phone.climb(1);
		// Climbing from row 0 to row 1 puts playerY at 118 - 2 * 24 = 70.
		assertEquals(70, phone.get("playerY"));
		phone.strike();
		assertEquals(2, phone.get("houseCount"));
		// Walking right off row 1 drops the player to row 0, playerY 94, at column 2, playerX 32.
		phone.hold(Phone.RIGHT, () -> phone.get("playerY") == 94);
		assertEquals(32, phone.get("playerX"));
		// Back on row 0, the view no longer scrolls.
		phone.await("scrollY", 0);
		// One strike leaves cell 6 and still two houses; a second knocks it down, so a house can
		// take more than one hit.
		phone.strike();
		assertEquals(6, phone.cell(0, 2));
		assertEquals(2, phone.get("houseCount"));
		phone.strike();
		assertEquals(1, phone.get("houseCount"));
		phone.walkTo(4);
		phone.strike();
		// Knocking down the last house gives state 14, then level 2 starts with 5 houses.
		assertEquals(14, phone.get("state"));
		phone.await("level", 2);
		phone.await("state", 2);
		assertEquals(5, phone.get("houseCount"));
	}

	@Test
	public void aKeyLetGoWhileAHitBlocksTheKeysStopsThePlayer() throws Exception {
		final Phone phone = Phone.start().newGame();
		// RIGHT stays pressed until a hit sets hurt; the release comes while the hit blocks the
		// keys.
		phone.canvas.keyPressed(Phone.RIGHT);
		phone.await("hurt", 1);
		phone.canvas.keyReleased(Phone.RIGHT);
		phone.await("hurt", 0);
		final int x = phone.get("playerX");
		// With no key held, playerX must not change over 300 ms.
		Phone.pause(300);
		assertEquals(x, phone.get("playerX"));
	}

	@Test
	public void itemsFromKnockedDownHousesAddALifeOrFreezeTheClock() throws Exception {
		final Phone phone = Phone.start().newGame();
		phone.walkTo(1);
		phone.climb(1);
		phone.set("lives", Integer.valueOf(4));
		// These seeds drop a life where the player stands, then a clock freeze.
		phone.set("random", new Random(111L));
		phone.strike();
		phone.await("lives", 5);
		phone.hold(Phone.RIGHT, () -> phone.get("playerY") == 94);
		phone.strike();
		phone.set("random", new Random(2L));
		phone.strike();
		phone.await("timeFrozen", 1);
	}

	@Test
	public void runningOutOfTimeOrLivesLosesTheLevel() throws Exception {
		final Phone phone = Phone.start().newGame();
		// The clock runs out within the second after a hit, while the hit blocks the keys.
		phone.await("hurt", 1);
		// With lastTickTime at 0 the next tick is due at once, taking 0:01 to 0:00 and losing the
		// level as state 3.
		phone.set("seconds", Integer.valueOf(1));
		phone.set("minutes", Integer.valueOf(0));
		phone.set("lastTickTime", Long.valueOf(0L));
		phone.await("state", 3);
		assertTrue(phone.is("hurt"));
		phone.await("loseStage", 1);
		phone.key(Phone.SOFT_LEFT);
		phone.await("state", 2);
		// Retrying restores level 1 and the clock's two minutes.
		assertEquals(1, phone.get("level"));
		assertEquals(2, phone.get("minutes"));

		// With one life left, the next hit loses the level.
		phone.set("lives", Integer.valueOf(1));
		phone.await("state", 3);
		// Two enemies on the player in one frame both take a life.
		assertTrue(phone.get("lives") <= 0);
		phone.await("loseStage", 1);
		// SOFT_RIGHT on the lost screen goes to the title, state 0, where SOFT_LEFT retried.
		phone.key(Phone.SOFT_RIGHT);
		phone.await("state", 0);
	}
}
