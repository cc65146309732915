/*
 * Builds the game canvas on the first startApp, shows it and starts its thread; destroyApp only
 * calls notifyDestroyed and leaves that thread running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
	private GameCanvas canvas;

	// A second start after a pause keeps the canvas and its thread.
	protected final void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.startThread();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
		this.notifyDestroyed();
	}
}
