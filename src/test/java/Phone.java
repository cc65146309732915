import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone, in this JVM, as the emulator runs it: the
 * real Main, the stand-in device and gateway from stubs/, record stores in memory.
 */
final class Phone {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22, POUND = 35;

	final MIDlet midlet;
	final GameCanvas canvas;

	private Phone(final MIDlet midlet) {
		this.midlet = midlet;
		while (!(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas)) {
			pause(10);
		}
		this.canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	static Phone start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--device", "phone/device.xml", "--appclassloader", "system", "Main" });
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Ends the MIDlet as the phone does and starts it anew, with the same record stores. */
	Phone restart() throws Exception {
		MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Skips the splash with a key and waits for the main menu, as a player does. */
	Phone toMenu() {
		this.key(Phone.SELECT);
		this.await("state", 0);
		this.key(Phone.SELECT);
		this.await("state", 6);
		return this;
	}

	int get(final String name) {
		try {
			final Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return ((Number) field.get(this.canvas)).intValue();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	boolean is(final String name) {
		try {
			final Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getBoolean(this.canvas);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	void key(final int code) {
		this.canvas.keyPressed(code);
		this.canvas.keyReleased(code);
	}

	/** Waits up to ten seconds for a field to hold a value. */
	void await(final String name, final int value) {
		final long end = System.currentTimeMillis() + 10000L;
		while (this.get(name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(new StringBuffer().append(name).append(" is ").append(this.get(name)).append(", not ").append(value).toString());
			}
			pause(10);
		}
	}

	static void pause(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
