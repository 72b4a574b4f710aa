/*
 * Starts the game once through Host and pauses its thread, then checks the loaded playbooks and
 * their route lookups and that the run and tackle scripts move a unit; @AfterClass resumes the
 * thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data, read whole by the game's own loaders as the start reads it. */
public class DataTest {

	@BeforeClass
	public static void start() throws Exception {

		Host.start();
		Host.pause();
	}

	@AfterClass
	public static void resume() {

		Host.resume();
	}

	@Test
	public void playbooksHoldEveryPlayAndEveryRouteTheirMenRun() {

		assertTrue((RouteLoader.offensePlays[24].playFlags & 1) != 0);
		assertEquals('O', RouteLoader.offensePlays[25].name.charAt(0));
		assertTrue(RouteLoader.isPuntPlay(RouteLoader.offensePlays[23]));

		Segment[][] books = { RouteLoader.offensePlays, RouteLoader.defensePlays };
		int[][][] routes = { RouteLoader.offenseRoutes, RouteLoader.defenseRoutes };
		for (int b = 0; b < 2; b++)
			for (int p = 0; p < books[b].length; p++)
				for (int i = 0; i < 11; i++) {

					// Route numbers below 5 index the shared base routes and higher ones the
					// side's own table, so each of the 11 men in every play must resolve to a
					// non-null route.
					int route = books[b][p].frames[i].route;
					assertNotNull(books[b][p].name + " man " + i,
							route < 5 ? RouteLoader.baseRoutes[route] : routes[b][route]);
				}
	}

	@Test
	public void aRunScriptMovesAndATackleScriptFalls() {

		Unit unit = RouteLoader.units[5];
		unit.setState(0);
		unit.sprite.facing = 2;
		unit.sprite.startScript(RouteLoader.runScripts[2]);
		assertTrue(unit.velocity.x > 0);
		assertEquals(0, unit.velocity.z);

		unit.sprite.startScript(RouteLoader.tackleScripts[4]);
		// The tackle script is stepped 20 times before the unit must report down, and setState(0)
		// afterwards puts unit 5 back in state 0.
		for (int i = 0; i < 20; i++)
			unit.sprite.runScript();
		assertTrue(unit.isDown());
		unit.setState(0);
	}
}
