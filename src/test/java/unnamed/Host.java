package unnamed;

import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet once in MicroEmulator's headless host (in this JVM, on its class path) and waits until the
 * staged loading has set the match going. Tests then hold the game thread with pause() and drive the game's own
 * code directly, so nothing runs behind them.
 */
final class Host {

	private static boolean started;

	static synchronized void start() throws Exception {

		if (!started) {

			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "com.ea.game.MainMIDlet" });
			started = true;
		}
		// Waited for on every call, not only the first, so any test may call start first. A load
		// error ends the wait early, and the check below reports it.
		until(() -> Engine.state != 0 || Engine.loadError, 30000);
		if (Engine.state == 0)
			throw new IllegalStateException("the match did not start");
	}

	// holds the game thread between frames
	static void pause() throws Exception {

		GameMidlet.instance.paused = true;
		// Three frame periods let a frame already under way finish before the test touches game
		// state.
		Thread.sleep(3 * Engine.FRAME_MILLIS);
	}

	static void resume() {

		GameMidlet.instance.paused = false;
	}

	// waits until 'done' holds, at most 'millis'
	static void until(BooleanSupplier done, int millis) throws Exception {

		// Polls every 5 ms and returns quietly on timeout, so callers check the condition
		// themselves.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(5);
	}
}
