package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4, the match flow: play calling, the down, its result by the rules, the clock and quarters. */
public class MatchTest {

	// team on offense, first and 10 at line, lined up (HB DIVE against 4-3)
	private static void firstDown(int team, int line) throws Exception {

		Host.start();
		Host.pause();
		RouteLoader.setPossession(team);
		RouteLoader.quarterbackTeam = team;
		RouteLoader.setLine(line);
		// Ten yards at 192 units a yard, toward negative values; e.g. a line at 0 puts the marker
		// at -1920.
		RouteLoader.setMarker(line - 1920);
		Config.down = 0;
		Config.playType = 3;
		// 180000 ms is three minutes, enough that no quarter ends during the test.
		Config.clock = 180000;
		Config.quarter = 0;
		RouteLoader.playSlots[team] = RouteLoader.offensePlays[0];
		RouteLoader.playSlots[team ^ 1] = RouteLoader.defensePlays[0];
		// The play slots are filled first, because lineUp places the men from them.
		Engine.lineUp();
	}

	// a result as the code sets it, at the end of a live down
	private static void result(int type, int line) {

		RouteLoader.setResult(type, 0, line);
		// endPlay then nextPlay, in that order, apply the result to the down, the line and the
		// possession.
		Engine.endPlay();
		Engine.nextPlay();
	}

	@Test
	public void aDownFromTheSnapToItsResultMovesTheLineAndTheDown() throws Exception {

		firstDown(0, 0);
		// Flow 0 with calling set and pick 0 puts the play-calling screen on its first play.
		Engine.flow = 0;
		Engine.calling = true;
		Engine.pick = 0;
		Engine.pressKey(16);                 // HB DIVE from the play-calling screen
		assertEquals(1, Engine.flow);
		assertTrue(RouteLoader.awaitingSnap);
		Engine.pressKey(16);                 // the snap
		assertEquals(2, Engine.flow);
		assertTrue(RouteLoader.clockRunning);
		Host.resume();
		// The down plays out on the game thread; 20 s is the longest it is allowed.
		Host.until(() -> Engine.flow != 2, 20000);
		Host.pause();
		assertEquals(3, Engine.flow);
		int type = RouteLoader.resultType;
		int spot = RouteLoader.resultLine;
		assertTrue("result " + type, type == 1 || type == 3 || type == 4);
		Engine.nextPlay();
		// Checked only for a gain that is short of the marker, is not a touchdown (type 4), and
		// leaves team 0 with the ball.
		if (type != 4 && Config.possession == 0 && spot > -1920) {
			assertEquals(spot, Config.line);
			assertEquals(1, Config.down);
			assertEquals(-1920, Config.marker);
		}
		Host.resume();
	}

	@Test
	public void fireHeldOnDefenseFarFromTheBallSwitchesPlayerOnce() throws Exception {

		firstDown(1, 0);
		// Team 1 has the ball, so units 0-10 are the human's defenders. Spacing them 200 apart in
		// z makes unit 1 the only nearest man to unit 0.
		Engine.snap();
		for (int i = 0; i < 11; i++) {

			RouteLoader.units[i].position.x = 4000;
			RouteLoader.units[i].position.z = -6000 - 200 * i;
		}
		RouteLoader.setControlled(0);
		// keyState is set before pressKey so the handler sees fire held.
		GameCanvas.keyState = 16;
		Engine.pressKey(16);                 // fire, held: the nearest other man takes over, and no more
		GameCanvas.keyState = 0;
		assertEquals(1, RouteLoader.controlledIndex);
		Host.resume();
	}

	// the lined-up play settles, then the snap
	private static void snapAfterLineUp() throws Exception {

		Host.resume();
		// 300 ms of frames lets the lined-up men settle before the snap.
		Thread.sleep(300);
		Host.pause();
		Engine.snap();
	}

	@Test
	public void theDefenderSwitchEndsWithItsDownAndTheCarriersMenuPicksAnActionAndTheDownEnds() throws Exception {

		firstDown(1, 0);
		snapAfterLineUp();
		Host.resume();
		// Waits for live play (matchState 4) past its first 12 frames.
		Host.until(() -> RouteLoader.matchState == 4 && RouteLoader.stateFrames > 12, 5000);
		Host.pause();
		Engine.pressKey(16);                 // fire on defense: the defender switch opens
		assertTrue(RouteLoader.receiverSelect);
		result(3, 1000);                     // the down ends with it open

		firstDown(0, 0);
		// The switch left open at the last down must be closed by the next one.
		assertFalse(RouteLoader.receiverSelect);
		RouteLoader.playSlots[0] = RouteLoader.offensePlays[RouteLoader.offenseGrid[0][5]];   // QB SNEAK
		Engine.lineUp();
		snapAfterLineUp();
		for (int i = 11; i < 22; i++) {      // the defenders far off: nobody stops the carrier but himself

			RouteLoader.units[i].position.x = 4000;
			RouteLoader.units[i].position.z = -6000 - 200 * i;
		}
		Host.resume();
		Host.until(() -> RouteLoader.matchState == 4 && RouteLoader.stateFrames > 12, 5000);
		Host.pause();
		GameCanvas.keyState = 16;
		Engine.pressKey(16);                 // fire: the carrier's action menu opens, slowing the play
		GameCanvas.keyState = 0;
		assertTrue(RouteLoader.passAiming);
		Host.resume();
		// 15 frames pass with the menu open before the second fire.
		Thread.sleep(15 * Engine.FRAME_MILLIS);
		Host.pause();
		Engine.pressKey(16);                 // fire again picks the highlighted action and closes the menu
		assertFalse(RouteLoader.passAiming);
		GameCanvas.keyState = 4;
		Engine.pressKey(4);                  // left, held: the carrier runs for the sideline
		Host.resume();
		// speedScaled stays set while the menu's timer runs; the wait ends when it clears.
		Host.until(() -> !RouteLoader.speedScaled, 1000);
		assertFalse(RouteLoader.speedScaled); // the menu's timer runs out: full speed again
		Host.until(() -> Engine.flow != 2, 20000);
		GameCanvas.keyState = 0;
		assertEquals(3, Engine.flow);
	}

	@Test
	public void theReturnersFireOpensTheSwitchAndMenuAndFireAgainPicksTheAction() throws Exception {

		// 3840 is the kicking team's own 30, the spot a kickoff also starts from after the try.
		firstDown(1, 3840);                  // the computer kicks off
		Config.playType = 1;
		Engine.flow = 0;
		Host.resume();
		// Waits until team 0 holds the ball, the human controls its carrier, and live play is past
		// its first 12 frames.
		Host.until(() -> Config.possession == 0 && RouteLoader.ballHolder == RouteLoader.controlledIndex
				&& RouteLoader.matchState == 4 && RouteLoader.stateFrames > 12, 15000);
		Host.pause();
		// quarterbackTeam stays with the kicking team during the return.
		assertEquals(1, RouteLoader.quarterbackTeam);
		Engine.pressKey(16);                 // fire: the returner is the switch's candidate, his menu opens
		assertTrue(RouteLoader.receiverSelect);
		Host.resume();
		Host.until(() -> !RouteLoader.passAiming, 2000);
		Thread.sleep(12 * Engine.FRAME_MILLIS);
		Host.pause();
		assertFalse(RouteLoader.passAiming); // his first run upfield (matchState 2, then 4 again) ends it
		Engine.pressKey(16);                 // fire opens it again
		assertTrue(RouteLoader.passAiming);
		Host.resume();
		Thread.sleep(15 * Engine.FRAME_MILLIS);
		Host.pause();
		Engine.pressKey(16);                 // fire again picks the action, which the returner's own fire does not reopen
		assertFalse(RouteLoader.passAiming);
		Host.resume();
	}

	@Test
	public void theCameraKeepsTheHumansCarrierOnTheScreenOnALongRunFromHisOwn25() throws Exception {

		firstDown(0, 4800);
		snapAfterLineUp();
		for (int i = 11; i < 22; i++) {      // the defenders far off: a long run

			RouteLoader.units[i].position.x = 4000;
			RouteLoader.units[i].position.z = -9000 - 100 * i;
		}
		GameCanvas.keyState = 1;             // up, held
		Engine.pressKey(1);
		Point at = new Point();
		// An array because the lambda below may only capture effectively final locals, yet must
		// keep the worst offsets.
		int[] worst = new int[2];
		Host.resume();
		Host.until(() -> {
			if (RouteLoader.ballHeld) {
				Renderer.projectPosition(RouteLoader.getBallHolder().position, at);
				// 64 and 80 are the centre of the 128 by 160 screen.
				worst[0] = Math.max(worst[0], Math.abs(at.x - 64));
				worst[1] = Math.max(worst[1], Math.abs(at.y - 80));
			}
			return Engine.flow != 2;
		}, 20000);
		GameCanvas.keyState = 0;
		assertTrue("carrier at x " + worst[0] + ", y " + worst[1] + " from the centre",
				worst[0] < 64 && worst[1] < 80);
		// 4800 is 25 yards from midfield, so a spot below 0 means a run of more than 25 yards.
		assertTrue(RouteLoader.resultLine < 0);  // past midfield: a run of 25 yards and more
	}

	@Test
	public void theHumanPassesWithFireAndADirection() throws Exception {

		firstDown(0, 0);
		RouteLoader.playSlots[0] = RouteLoader.offensePlays[RouteLoader.offenseGrid[1][0]];   // SLANTS
		Engine.lineUp();
		Host.resume();
		Thread.sleep(300);
		Host.pause();
		Engine.pressKey(16);                 // the snap
		Host.resume();
		Host.until(() -> RouteLoader.ballHolder == 0, 5000);
		Host.pause();
		assertEquals(0, RouteLoader.ballHolder);
		GameCanvas.keyState = 16;
		Engine.pressKey(16);                 // fire: aim the pass
		GameCanvas.keyState = 0;
		assertTrue(RouteLoader.passAiming);
		// receiverMarkersShown is private, so it is read by reflection.
		java.lang.reflect.Field markers = Renderer.class.getDeclaredField("receiverMarkersShown");
		markers.setAccessible(true);
		assertTrue(markers.getBoolean(null));          // the receivers' markers show
		int full = RouteLoader.passTimeout;
		Host.resume();
		Thread.sleep(5 * Engine.FRAME_MILLIS);
		Host.pause();
		assertTrue(RouteLoader.passTimeout < full);   // the pass meter drains while aiming
		GameCanvas.keyState = 1;
		Engine.pressKey(1);                  // up: throw to receiver 0
		Host.resume();
		Host.until(() -> RouteLoader.ballHolder != 0, 2000);
		Host.pause();
		GameCanvas.keyState = 0;
		assertEquals(2, CameraController.mode);
		// Camera mode 2 follows the thrown-to receiver.
		assertEquals(RouteLoader.receiverIds[0], CameraController.targetIndex);
		Host.resume();
	}

	@Test
	public void theBallFliesFromAThrowerStandingOnHisManAndToAManBeyondHisRange() throws Exception {

		firstDown(0, 8000);
		Unit thrower = RouteLoader.units[0], man = RouteLoader.units[1];
		man.position.x = thrower.position.x;
		man.position.z = thrower.position.z;
		// Thrower and man stand on the same spot.
		CameraController.pitchTo(0, 1);          // no distance to glide: one step, no division by zero
		assertEquals(8, CameraController.mode);
		thrower.position.x = 3000;
		man.position.x = -4000;
		man.position.z = -6000;
		man.velocity.x = man.velocity.z = 0;
		CameraController.throwPass(0, 1);            // out of range: the aim falls short on the line to him
		int dx = CameraController.targetX - thrower.position.x, dz = CameraController.targetY - thrower.position.z;
		assertTrue(dx < 0 && dz < 0);
		// Within 256 units of the thrower's radius, allowing for isqrt rounding.
		assertEquals(thrower.getRadius(), Geometry.isqrt(dx * dx + dz * dz), 256);
		Host.resume();
	}

	@Test
	public void aMansPredictedSpotLiesAheadOnAStraightRunAndAtADistance() throws Exception {

		firstDown(0, 0);
		Unit runner = RouteLoader.units[1], other = RouteLoader.units[2];
		runner.position.x = runner.position.z = other.position.x = 0;
		runner.velocity.x = 0;
		runner.velocity.z = -100;
		other.position.z = -1000;
		assertTrue(runner.predictPosition(other).y < 0);   // straight downfield, not standing still
		runner.velocity.x = 10;
		other.position.z = -6000;
		// About 6000 units apart, where squared distances grow large.
		int z = runner.predictPosition(other).y;         // a few thousand units apart: no overflow behind him
		assertTrue(z < 0 && z > -6000);
		Host.resume();
	}

	/**
	 * The steering bounds are private UnitAi fields, so they are set by reflection.
	 */
	private static void set(Object navigator, String field, int value) throws Exception {

		java.lang.reflect.Field f = UnitAi.class.getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(navigator, value);
	}

	@Test
	public void theMenSteerWithNoOpponentReadyNoManInTheirSlotAndAReceiverAnotherManCovers() throws Exception {

		firstDown(0, 0);
		RouteLoader.playSlots[0] = RouteLoader.offensePlays[5];   // QB SNEAK: no receivers
		Engine.lineUp();
		UnitAi qb = RouteLoader.units[0].navigator;
		// One tick first sets the route up; the mode set after it is what the next tick sees.
		qb.tick();                                       // his route waits for the snap
		qb.mode = 7;
		qb.subMode = 4;
		for (int i = 11; i < 22; i++)
			RouteLoader.units[i].isReady = false;
		// No defender is ready, so no opponent can be picked.
		qb.tick();                                       // no opponent: no unit -1
		assertEquals(7, qb.mode);

		Unit free = RouteLoader.units[2], covered = RouteLoader.units[1];
		UnitAi deep = RouteLoader.units[20].navigator;
		deep.tick();
		set(deep, "boundLeft", -5120);
		set(deep, "boundRight", 5120);
		set(deep, "boundTop", -7000);
		set(deep, "boundBottom", -11520);
		deep.mode = 11;
		deep.subMode = 1;
		free.position.x = 3000;
		free.position.z = -3000;
		covered.position.x = -3000;
		covered.position.z = -5000;
		RouteLoader.receiverIds[0] = free.index;
		RouteLoader.receiverIds[1] = covered.index;
		RouteLoader.pairIds[free.index] = -1;
		// Receiver 1 is paired with unit 12 and covered by it, which leaves receiver 0 the only
		// free man.
		RouteLoader.pairIds[covered.index] = 12;
		covered.facing = 1;
		RouteLoader.coverageIds[1] = 12;
		deep.tick();                                     // the deep man shades the free receiver, not unit 12's
		assertEquals(3000, deep.targetX);

		UnitAi cover = RouteLoader.units[19].navigator;
		cover.tick();
		RouteLoader.units[19].facing = 0;
		RouteLoader.slotPlayerIds[0] = -1;
		cover.mode = 9;
		// Slot 0 holds -1, so no man stands in the cover man's slot.
		cover.tick();                                    // nobody in his slot: no unit -1
		assertEquals(9, cover.mode);
		Host.resume();
	}

	@Test
	public void aGainPastTheMarkerIsAFirstDownAnIncompletionLosesTheDownAndTheFourthGivesTheBallAway() throws Exception {

		firstDown(0, 0);
		// -2112 is 11 yards at 192 a yard: past the -1920 marker, so a new first down with the
		// marker at -2112 - 1920 = -4032.
		result(3, -2112);                    // 11 yards
		assertEquals(0, Config.down);
		assertEquals(-2112, Config.line);
		assertEquals(-4032, Config.marker);
		// The spot of an incompletion is ignored; the line stays where it was.
		result(6, -5000);                    // incomplete: back to the line
		assertEquals(1, Config.down);
		assertEquals(-2112, Config.line);
		Config.down = 3;
		// -2304 is short of the -4032 marker. The other team takes over at 2304, the same spot
		// seen from its side.
		result(3, -2304);                    // short on fourth down: the other team takes over at the mirrored spot
		assertEquals(1, Config.possession);
		assertEquals(1, RouteLoader.quarterbackTeam);
		assertEquals(0, Config.down);
		assertEquals(2304, Config.line);
		assertEquals(2304 - 1920, Config.marker);
		Host.resume();
	}

	@Test
	public void aTouchdownScoresSixThenTheTryThenAKickoff() throws Exception {

		// -8000 is close to the goal line at -9600, 50 yards at 192 a yard.
		firstDown(0, -8000);
		Config.scores[0] = 0;
		result(4, -9600);
		assertEquals(6, Config.scores[0]);
		assertEquals(2, Config.playType);
		assertEquals(0, Config.possession);
		result(6, -9024);                    // the try fails
		assertEquals(6, Config.scores[0]);
		assertEquals(1, Config.playType);
		assertEquals(0, Config.possession);
		// Touchdown, failed try, then team 0 kicks off from its own 30.
		assertEquals(3840, Config.line);
		Host.resume();
	}

	@Test
	public void theClockStopsAtTheQuartersEndAndTheNextQuarterStarts() throws Exception {

		firstDown(0, 0);
		Config.firstTeam = 0;
		Config.clock = 50;
		RouteLoader.clockRunning = true;
		// 66 ms against 50 left: the clock stops at 0, not below.
		RouteLoader.advanceClock(66);
		assertEquals(0, Config.clock);
		Host.resume();
		Host.until(() -> Config.quarter != 0, 5000);
		Host.pause();
		assertEquals(1, Config.quarter);
		assertFalse(RouteLoader.clockRunning);
		// The new quarter starts with a full clock of quarterMinutes minutes.
		assertEquals(Config.quarterMinutes * 60000, Config.clock);
		assertEquals(0, Config.possession);  // the down goes on in the second quarter
		Config.clock = 0;
		// The half ends after quarter index 1, so the team that did not start kicks off.
		assertTrue(Engine.endQuarter());     // half time: the other team kicks off
		assertEquals(2, Config.quarter);
		assertEquals(1, Config.playType);
		assertEquals(1, Config.possession);
		Config.quarter = 3;
		Config.scores[0] = 7;
		Config.scores[1] = 7;
		assertTrue(Engine.endQuarter());     // tied after the fourth: overtime, a fresh clock and a kickoff
		assertEquals(4, Config.quarter);
		assertEquals(Config.quarterMinutes * 60000, Config.clock);
		assertEquals(1, Config.playType);
		assertFalse(Engine.endQuarter());    // the match ends after overtime, the scoreboard still on OT
		assertEquals(4, Engine.flow);
		assertEquals(4, Config.quarter);
		Config.quarter = 3;
		Config.scores[0] = 10;
		assertFalse(Engine.endQuarter());    // not tied: the match ends after the fourth, the scoreboard still on 4TH
		assertEquals(3, Config.quarter);
		Host.resume();
	}
}
