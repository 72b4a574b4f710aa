package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

/** Job 1, the start: the host starts the MIDlet and the staged loading runs to the match, or ends in its error path. */
public class StartTest {

	// 15 stages: Renderer.initAssets 2, initHud 7, RouteLoader.loadOffense 3, loadDefense 3
	private static final int STAGES = 15;

	@Test
	public void loadingRunsEveryStageAndStartsTheMatch() throws Exception {

		String out = probe(null, StartTest.class);
		assertTrue(out, out.contains("stages " + STAGES + " state 1 loadError false"));
		assertFalse(out, out.contains("Exception"));
	}

	@Test
	public void aMissingPlaybookEndsInTheLoadersErrorPath() throws Exception {

		String out = probe("17", StartTest.class);
		// the defense playbook's stage and its routes' are not done
		assertTrue(out, out.contains("stages " + (STAGES - 2) + " state 0 loadError true"));
		assertFalse(out, out.contains("Exception"));
	}

	// the start tests' probe, in a new JVM: starts the MIDlet in the host and prints how far the staged loading came
	public static void main(String[] args) throws Exception {

		try {
			Host.start();
		} catch (IllegalStateException e) { // the loading ended in its error path
		}
		// the tests match this exact line.
		System.out.println("stages " + Engine.loadDone + " state " + Engine.state + " loadError " + Engine.loadError);
		System.exit(0);
	}

	// runs a test class's main as a probe in a new JVM; 'missing' names a resource left out of the game's class path
	static String probe(String missing, Class<?> probe) throws Exception {

		String classes = new File("target/classes").getAbsolutePath();
		// the host's jar is found from the class it was loaded from, so the child JVM runs the
		// same host as this test's class path.
		String host = new File(org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		if (missing != null) {

			Path copy = Files.createTempDirectory("game");
			Path from = new File(classes).toPath();
			try (Stream<Path> files = Files.walk(from)) {
				// Files.walk gives a directory before its entries, so its copy exists before its
				// files are copied in.
				for (Path p : (Iterable<Path>) files::iterator) {
					Path to = copy.resolve(from.relativize(p).toString());
					if (Files.isDirectory(p))
						Files.createDirectories(to);
					else if (!p.getFileName().toString().equals(missing))
						Files.copy(p, to);
				}
			}
			classes = copy.toString();
		}
		String cp = classes + File.pathSeparator + new File("target/test-classes").getAbsolutePath() + File.pathSeparator + host;
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(cp);
		cmd.add(probe.getName());
		// errors are merged into the output, so a stack trace in the child shows up as "Exception"
		// and fails the assertFalse checks.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// the output is read to its end before waitFor, so the child never blocks on a full pipe.
		for (int b; (b = in.read()) != -1;)
			bytes.write(b);
		String out = bytes.toString("UTF-8");
		// main always exits with 0 after printing, so any other code means the probe died first.
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
