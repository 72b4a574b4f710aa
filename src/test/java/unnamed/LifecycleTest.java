package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 9 and 10: pause and resume as the host calls them; quit by the soft key that shows command 119. */
public class LifecycleTest {

	@Test
	public void pauseHoldsTheMatchAndResumeGoesOnWhereItWas() throws Exception {

		Host.start();
		Host.pause();
		boolean running = RouteLoader.clockRunning;
		// The clock is forced to run, so a clock that kept counting while paused would show in the
		// check below.
		RouteLoader.clockRunning = true; // the clock runs, as in play
		Host.resume();
		MIDletAccess host = MIDletBridge.getMIDletAccess(GameMidlet.instance);
		try {
			host.pauseApp();
			Thread.sleep(2 * Engine.FRAME_MILLIS); // the frame under way ends
			int frames = RouteLoader.stateFrames;
			int clock = Config.clock;
			GameCanvas.instance.keyPressed(-5); // fire, pressed while paused
			// A full second while paused: if the game thread or the clock moved, stateFrames or
			// the clock would change.
			Thread.sleep(1000);
			assertEquals(frames, RouteLoader.stateFrames);
			assertEquals(clock, Config.clock);

			host.startApp();
			Host.until(() -> RouteLoader.stateFrames != frames, 5000);
			assertFalse(GameMidlet.instance.paused);
			assertTrue(RouteLoader.stateFrames != frames);
			// the second spent paused does not count on the clock; the key pressed while paused is dropped
			assertTrue(clock + " " + Config.clock, clock - Config.clock < 1000);
			assertEquals(0, GameCanvas.keyState);
		} finally {
			// The game thread is held again before the flag is restored, so no frame runs against
			// half-restored state.
			Host.pause();
			RouteLoader.clockRunning = running;
			Host.resume();
		}
	}

	@Test
	public void theQuitSoftKeyEndsTheMatchTheGameThreadAndTheMidlet() throws Exception {

		// Quitting ends the MIDlet and the probe calls System.exit, so the probe runs in its own
		// JVM and only its printed line is checked.
		String out = StartTest.probe(null, LifecycleTest.class);
		assertTrue(out, out.contains("state 6 thread false midlet destroyed"));
		assertFalse(out, out.contains("Exception"));
	}

	// the quit test's probe, in a new JVM: starts the match and presses the soft key that shows command 119
	public static void main(String[] args) throws Exception {

		Host.start();
		GameMidlet midlet = GameMidlet.instance;
		// -6 presses the left soft key and -7 the right; whichever key shows command 119 is
		// pressed.
		int key = StatusBar.softKeyCommands[0] == 119 ? -6 : -7;
		GameCanvas.instance.keyPressed(key);
		GameCanvas.instance.keyReleased(key);
		Host.until(() -> !gameThreadRuns(), 5000);
		System.out.println("state " + Engine.state + " thread " + gameThreadRuns() + " midlet "
				+ (MIDletBridge.getMIDletContext(midlet) == null ? "destroyed" : "alive"));
		System.exit(0);
	}

	private static boolean gameThreadRuns() {

		// The game thread has no handle here, so it counts as running while any stack is inside
		// Engine.run.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals(Engine.class.getName()) && frame.getMethodName().equals("run"))
					return true;
		return false;
	}
}
