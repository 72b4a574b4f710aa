package unnamed;

/**
 * Runs the MIDlet in MicroEmulator's headless host (in this JVM, on its class path) and prints the staged
 * loading as it goes: one line per finished stage, then the outcome. StartTest runs it in a fresh JVM.
 */
public final class StartProbe {

	public static void main(String[] args) throws Exception {

		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "com.ea.game.MainMIDlet" });

		int seen = 0;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && Engine.state == 0 && !Engine.loadError) {

			for (; seen < Engine.loadDone; seen++)
				System.out.println("stage " + (seen + 1));
			Thread.sleep(5);
		}
		for (; seen < Engine.loadDone; seen++)
			System.out.println("stage " + (seen + 1));

		System.out.println("state " + Engine.state + " loadError " + Engine.loadError
				+ " units " + (RouteLoader.units == null ? 0 : RouteLoader.units.length));
		System.exit(0);
	}
}
