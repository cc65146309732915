/*
 * Reaches into GameCanvas only by reflection on its declared private fields, reading booleans as 1
 * and 0. Keys go in by calling the canvas's key handlers directly. Every wait polls the live
 * fields, most with a twenty-second limit, and movement stops early once play leaves state 2.
 * Movement helpers turn pixels into map cells, 16 px a column and 24 px a row. They build on each
 * other: hold under walkTo and climb, and those under clearLevel. Only one phone runs at a time,
 * since start first ends the last one's game thread.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/**
 * Starts the game in MicroEmulator's headless phone, in this JVM, as the emulator runs it: the
 * real Main, the stand-in device and gateway from stubs/, record stores in memory. Keys go to the
 * canvas as the phone sends them, and a player's moves are held until the canvas shows them done.
 */
final class Phone {
	/**
	 * Negative codes are the device's arrow, select and soft keys as the canvas receives them;
	 * POUND is 35, the character code of '#'.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22, POUND = 35;

	interface Condition {
		boolean holds();
	}

	/**
	 * Set by the constructor, so the next start can end this phone's game thread first.
	 */
	private static Phone last;

	final MIDlet midlet;
	final GameCanvas canvas;

	private Phone(final MIDlet midlet) {
		this.midlet = midlet;
		// The canvas may not be current yet, so this polls every 10 ms, with no time limit.
		while (!(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas)) {
			pause(10);
		}
		this.canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		Phone.last = this;
	}

	/** A new phone, the last one's game ended and the gateway back to refusing every send. */
	static Phone start() throws InterruptedException {
		if (Phone.last != null) {
			Phone.last.stop();
		}
		// The flag is static, so a former test may have left it accepting.
		Connection.setAccepting(false);
		System.setProperty("java.awt.headless", "true");
		// With record stores in memory for this JVM, restart and the tests' own RecordStore calls
		// see the same data.
		Headless.main(new String[] { "--rms", "memory", "--device", "phone/device.xml", "--appclassloader", "system", "Main" });
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Ends the MIDlet as the phone does and starts it anew, with the same record stores. */
	Phone restart() throws Exception {
		MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
		this.stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Ends the game thread, which a destroyed MIDlet leaves running. */
	void stop() throws InterruptedException {
		// Interrupts again every 50 ms until the thread has died, in case one interrupt does not
		// end it.
		while (this.canvas.gameThread.isAlive()) {
			this.canvas.gameThread.interrupt();
			this.canvas.gameThread.join(50L);
		}
	}

	/** Skips the splash with a key and waits for the main menu, as a player does. */
	Phone toMenu() {
		// The first SELECT skips the splash; the second, on title state 0, opens the main menu.
		this.key(SELECT);
		this.await("state", 0);
		this.key(SELECT);
		this.await("state", 6);
		return this;
	}

	/** 开始游戏 from the main menu, through the story, into level 1. */
	Phone newGame() {
		// Entry 0 leads to the story, state 1; SELECT there starts level 1.
		this.toMenu().key(SELECT);
		this.await("state", 1);
		this.key(SELECT);
		this.await("state", 2);
		return this;
	}

	/**
	 * Looks only at fields GameCanvas itself declares, so a renamed or inherited field ends in
	 * IllegalStateException.
	 */
	private static Field declared(final String name) {
		try {
			final Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException ex) {
			throw new IllegalStateException(ex);
		}
	}

	Object field(final String name) {
		try {
			return declared(name).get(this.canvas);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	int get(final String name) {
		final Object value = this.field(name);
		// Booleans read as 1 or 0 so that await can wait on them too; any other value must be a
		// Number or the cast fails.
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
	}

	boolean is(final String name) {
		return this.get(name) == 1;
	}

	/** Puts a value in a field, to set up what play would take long to reach. */
	void set(final String name, final Object value) {
		try {
			declared(name).set(this.canvas, value);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	int cell(final int row, final int col) {
		// Indexed row first, then column, with 8 columns per row.
		return ((byte[][]) this.field("mapCells"))[row][col];
	}

	int row() {
		// Rows count up from the bottom, 24 px each: playerY 94 gives (118 - 94) / 24 - 1 = 0, and
		// 70 gives row 1. Climb's target 118 - (row + 1) * 24 gives these back.
		return (118 - this.get("playerY")) / 24 - 1;
	}

	int col() {
		// 16 px per column, so playerX 32 is column 2.
		return this.get("playerX") / 16;
	}

	void key(final int code) {
		// Both calls run on the test thread, straight into the canvas.
		this.canvas.keyPressed(code);
		this.canvas.keyReleased(code);
	}

	/**
	 * Holds a key until the condition holds or play ends; while a hit blocks the keys, the player
	 * waits.
	 */
	void hold(final int code, final Condition done) {
		final long end = System.currentTimeMillis() + 20000L;
		while (!done.holds() && this.get("state") == 2) {
			// Re-presses only when the canvas does not show this key held, so a dropped press is
			// renewed without flooding it with repeats.
			if (!this.is("keyHeld") || this.get("lastKey") != code) {
				this.canvas.keyPressed(code);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(new StringBuffer().append("key ").append(code).append(" did not get there: ").append(this).toString());
			}
			pause(1);
		}
		// Keeps releasing until keyHeld is false, so the next move starts with no key held.
		while (this.is("keyHeld")) {
			this.canvas.keyReleased(code);
			pause(1);
		}
	}

	/** Strikes the house the player stands on until it changes. */
	void strike() {
		// The cell is read once; the loop ends when it differs or play leaves state 2, with no
		// time limit.
		final int row = this.row(), col = this.col(), was = this.cell(row, col);
		while (this.cell(row, col) == was && this.get("state") == 2) {
			this.key(SELECT);
			pause(1);
		}
	}

	/** Walks along the row to a column, the way round that has no hole. */
	void walkTo(final int col) {
		final int row = this.row();
		boolean right = true;
		// Scans the columns rightwards, wrapping mod 8, up to the target; any cell 1 on the way
		// sends the walk left. From column 6 to 1 it checks 7, 0 and 1. For the same column the
		// loop is skipped and hold returns at once.
		for (int c = this.col(); c != col; c = (c + 1) % 8) {
			right &= this.cell(row, (c + 1) % 8) != 1;
		}
		this.hold(right ? RIGHT : LEFT, () -> this.get("playerX") == col * 16);
	}

	/** Climbs up or down one row on the first ladder between the two rows. */
	void climb(final int row) {
		// The ladder is looked for on the lower of the two rows.
		final int below = Math.min(row, this.row());
		int ladder = 0;
		// The first column holding 10 to 13 is taken; on row 0 only even values count.
		while (this.cell(below, ladder) < 10 || this.cell(below, ladder) > 13 || below == 0 && this.cell(below, ladder) % 2 == 1) {
			++ladder;
		}
		this.walkTo(ladder);
		// UP when the target row is higher; done when playerY reaches that row's baseline, 70 for
		// row 1.
		this.hold(row > this.row() ? UP : DOWN, () -> this.get("playerY") == 118 - (row + 1) * 24);
	}

	/**
	 * Strikes every house, those enemies build included, until the level is cleared. A level lost
	 * to the enemies or the clock is played again with 继续本关, as a player does.
	 */
	void clearLevel() {
		while (this.get("state") == 2 || this.get("state") == 3) {
			if (this.get("state") == 3) {
				this.await("loseStage", 1);
				this.key(SOFT_LEFT);
				this.await("state", 2);
			}
			// Holds the canvas's own array, so strikes show in it without another lookup while the
			// canvas keeps that array.
			final byte[][] cells = (byte[][]) this.field("mapCells");
			for (int row = 0; row < cells.length; ++row) {
				for (int col = 0; col < 8; ++col) {
					// Values 4 to 9 count as a house still standing.
					if (cells[row][col] >= 4 && cells[row][col] <= 9 && this.get("state") == 2) {
						// Climbs one row at a time toward the house's row.
						while (this.row() != row && this.get("state") == 2) {
							this.climb(this.row() + (row > this.row() ? 1 : -1));
						}
						this.walkTo(col);
						while (cells[row][col] >= 4 && cells[row][col] <= 9 && this.get("state") == 2) {
							this.strike();
						}
					}
				}
			}
		}
	}

	/**
	 * Waits up to twenty seconds for a field to hold a value. Play (state 2) counts once the level
	 * has started, when the loading puts loadPhase back to 0.
	 */
	void await(final String name, final int value) {
		final long end = System.currentTimeMillis() + 20000L;
		while (this.get(name) != value || "state".equals(name) && value == 2 && this.get("loadPhase") != 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(new StringBuffer().append(name).append(" is ").append(this.get(name)).append(", not ").append(value).toString());
			}
			pause(10);
		}
	}

	public String toString() {
		// Also serves as hold's failure message, showing where the player got stuck.
		return new StringBuffer().append("state ").append(this.get("state")).append(" level ").append(this.get("level")).append(" x ").append(this.get("playerX"))
				.append(" y ").append(this.get("playerY")).append(" lives ").append(this.get("lives")).append(" hurt ").append(this.is("hurt")).toString();
	}

	static void pause(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// Turns an interrupt of the test thread into an unchecked exception, so callers need
			// no throws clause.
			throw new IllegalStateException(ex);
		}
	}
}
