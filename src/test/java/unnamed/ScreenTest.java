/*
 * Tests Renderer against the running game: each test starts the game through Host, pauses the game
 * thread so it cannot change state mid-test, and resumes it in a finally block. The scoreboard and
 * menu tests save the Config and RouteLoader fields they change and restore them afterwards.
 * Private Renderer statics are read by reflection through field and label.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 7 and 8, the screen: a frame of the match, the scoreboard's texts, and the action menu's slots and choice. */
public class ScreenTest {

	// a private static of Renderer (the scoreboard's texts, the menu's slots)
	private static Object field(String name) throws Exception {

		// setAccessible opens the private field, and get takes null because the field is static.
		java.lang.reflect.Field f = Renderer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static String label(int i) throws Exception {

		Sequence s = ((Sequence[]) field("textLabels"))[i];
		// Only the first length characters are text; the rest of the array is spare room.
		return new String(s.chars, 0, s.length);
	}

	@Test
	public void aFrameOfTheMatchDraws() throws Exception {

		Host.start();
		Host.pause();
		try {
			Engine.calling = false;    // 比赛画面，不是选战术画面
			Image img = Image.createImage(128, 160);
			Painter p = new Painter();
			p.bind(img.getGraphics());
			Engine.render(p);

			int[] px = new int[128 * 160];
			img.getRGB(px, 0, 128, 0, 0, 128, 160);
			// Pixels are indexed y * 128 + x; row 4 is in the scoreboard and row 158 in the
			// 15-pixel soft-key bar, rows 145 to 159, which StatusBar.draw fills with colour 0.
			assertEquals(0, px[4 * 128 + 64] & 0xffffff);    // 记分牌
			assertEquals(0, px[158 * 128 + 64] & 0xffffff);  // 软键栏
			int grass = 0;                                   // 球场：画面的大半是草地（绿色分量最大）
			// A pixel counts as grass when its green byte exceeds both red and blue; more than a
			// third of the 20480 pixels must qualify.
			for (int c : px)
				if ((c >> 8 & 0xff) > (c >> 16 & 0xff) && (c >> 8 & 0xff) > (c & 0xff))
					grass++;
			assertTrue(grass + " grass pixels", grass > px.length / 3);
		} finally {
			Host.resume();
		}
	}

	@Test
	public void theScoreboardIsBuiltFromTheMatchState() throws Exception {

		Host.start();
		Host.pause();
		int down = Config.down, line = Config.line, marker = Config.marker, quarter = Config.quarter, clock = Config.clock,
				type = Config.playType, team = RouteLoader.quarterbackTeam;
		try {
			Config.playType = 0;
			RouteLoader.quarterbackTeam = 0;
			Config.down = 2;
			Config.quarter = 1;
			Config.line = 3840;
			Config.marker = 3840 - 8 * 192;
			Renderer.updateScoreboard();
			assertEquals("3RD AND 8", label(4));
			assertEquals("YOU 30", label(5));
			assertEquals("2ND", label(2));

			// 对方半场，中线；距离至少 1
			Config.line = -5760;
			Config.marker = Config.line;
			Renderer.updateScoreboard();
			assertEquals("3RD AND 1", label(4));
			assertEquals("CPU 20", label(5));
			Config.line = 0;
			Renderer.updateScoreboard();
			assertEquals("THE 50", label(5));

			// 加时；第四档之后与开球时不显示档数
			Config.quarter = 4;
			Config.down = 4;
			Renderer.updateScoreboard();
			assertEquals("OT", label(2));
			assertEquals("", label(4));
			assertEquals("", label(5));

			// 时间向上取整到秒，mm:ss
			Config.clock = 65001;
			Renderer.tick();
			assertEquals("01:06", label(3));
		} finally {
			Config.down = down;
			Config.line = line;
			Config.marker = marker;
			Config.quarter = quarter;
			Config.clock = clock;
			Config.playType = type;
			RouteLoader.quarterbackTeam = team;
			// Rebuilds the labels so they match the restored state for the tests that follow.
			Renderer.updateScoreboard();
			Host.resume();
		}
	}

	@Test
	public void theActionMenusSlotsAndChoiceReachTheUnit() throws Exception {

		Host.start();
		Host.pause();
		int state = RouteLoader.matchState, team = RouteLoader.quarterbackTeam, held = Config.possession,
				mode = CameraController.mode, controlled = RouteLoader.controlledIndex, frames = RouteLoader.stateFrames;
		try {
			// 比赛进行中、球不在飞、没有弹出消息
			RouteLoader.matchState = 4;
			CameraController.mode = 512;
			Renderer.clearMessage();
			RouteLoader.quarterbackTeam = 0;
			Config.possession = 0;
			RouteLoader.setControlled(2);
			Unit unit = RouteLoader.getControlled();
			unit.role = 1;
			unit.cooldownTimer = 0;

			// Unit.offerActions 填入动作项并打开菜单（进攻方总有 6 = SPEED BURST）
			Renderer.resetMenu();
			unit.offerActions();
			int[] slots = (int[]) field("slotCodes");
			assertTrue(Renderer.itemCount > 0);
			assertEquals(6, slots[1]);
			for (int i = 0; i < 4; i++)
				Renderer.tick();

			// 右键选下一项（循环），确认键让单位执行并记下
			int next = ((Integer) field("selectedIndex") + 1) % Renderer.itemCount;
			Renderer.handleKey(8);
			assertEquals(next, ((Integer) field("selectedIndex")).intValue());
			// Item i sits at slotCodes[1 + i], so slots[1] is the first item, the speed burst
			// asserted above.
			int code = slots[1 + next];
			RouteLoader.stateFrames += 11;
			Renderer.handleKey(16);
			assertEquals(code, unit.chosenAction);
			// An item count of 0 shows the confirm closed the menu.
			assertEquals(0, Renderer.itemCount);
		} finally {
			RouteLoader.matchState = state;
			RouteLoader.quarterbackTeam = team;
			Config.possession = held;
			CameraController.mode = mode;
			RouteLoader.setControlled(controlled);
			RouteLoader.stateFrames = frames;
			Host.resume();
		}
	}
}
