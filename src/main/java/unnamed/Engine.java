/*
 * Runs the game on its own thread. Each frame of about 66 ms handles queued key events, advances a
 * state machine (loading, match, exit) and repaints. While loading, the staged loaders are called
 * on every frame, and the match starts once the count of finished steps equals the count of steps
 * asked for. During a match, playFlow moves through play calling, lineup, live play, dead ball and
 * game end, using RouteLoader for team and ball state and Config for possession, line, down and
 * score. Key presses reach pressKey and go to the call screen, a timeout, the snap, the action
 * menu or the controlled unit, and render draws the screen that fits the current state.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏引擎
 * 游戏线程：每帧处理按键、推进游戏、重绘
 * 状态：0 = 加载，1 = 比赛，6 = 离开比赛（结束 MIDlet）
 */
public final class Engine implements Runnable {

	// 每帧毫秒数（约 15 帧/秒）
	static final int FRAME_MILLIS = 66;

	// 游戏线程运行中
	static boolean running = false;

	// 当前状态（Geometry.setState 设置）
	static int state = 0;

	// 分步加载：每帧从 loadCursor = 0 重新调用各加载函数，已完成的步骤被跳过
	static int loadCursor;
	/**
	 * loadDone counts finished steps. Once loadError is set, loading stops for good and render
	 * shows ERROR.
	 */
	static int loadDone;
	static boolean loadError;

	// 比赛流程：0 = 选战术，1 = 开球/争球前，2 = 比赛进行，3 = 死球（显示结果），4 = 比赛结束
	static int flow = 0;
	// 选战术画面打开中、光标所在的战术（4x6 表的序号）
	static boolean calling;
	/**
	 * pick indexes the 24 plays row by row, 6 to a row, so pick / 6 is the grid row and pick % 6
	 * the column; for example, 14 is row 2, column 2.
	 */
	static int pick;
	// 本帧实际经过的毫秒数
	static int elapsed;

	// 画布即 GameCanvas.instance
	Engine(GameCanvas c) {

		// The input area starts as the whole canvas.
		Input.screenArea.set(0, 0, c.getWidth(), c.getHeight());
		StatusBar.init(c.getWidth(), c.getHeight());
	}

	// 启动游戏线程
	static void start() {

		running = true;
		// The thread runs the Engine held in the canvas's engine field, so that field must be set
		// before start is called.
		new Thread(GameCanvas.instance.engine).start();
	}

	// 当前加载步骤完成
	static void loadStep() {

		loadDone++;
	}

	public final void run() {

		Renderer.initLayout();
		long lastFrame = System.currentTimeMillis();

		while (running) {

			long frameStart = System.currentTimeMillis();
			// elapsed spans from one frame start to the next, sleep included, so the match clock
			// follows real time even when a frame runs late.
			elapsed = (int) (frameStart - lastFrame);
			lastFrame = frameStart;

			if (!GameMidlet.instance.paused) {

				// Cleared before events are processed, so a soft-key command stays visible only
				// during the frame in which it was pressed.
				Input.commandPressed = false;

				try {
					// Any exception from event handling or the tick is dropped, and the loop goes
					// on to the next frame.
					GameCanvas.instance.processEvents();
					tick();
				} catch (Exception e) {
				}

				// 已退出：画布不再显示，不再等待重绘
				if (!running)
					break;

				// 重绘整个主机屏幕：主机把画布下移显示，只重绘 128x160 时底部几行不更新
				GameCanvas.instance.repaint(0, 0, 1024, 1024);
				// serviceRepaints blocks until the paint has finished, so drawing never overlaps
				// the next tick.
				GameCanvas.instance.serviceRepaints();
			}

			// Sleeps out the rest of the 66 ms budget, but at least 1 ms: a 20 ms frame sleeps 46
			// ms and a 90 ms frame sleeps 1 ms. Paused frames sleep almost the full period.
			long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
			if (wait < 1)
				wait = 1;
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
	}

	// 推进一帧
	private static void tick() {

		switch (state) {

		// 加载：依次调用各加载函数，全部步骤完成后开始比赛
		case 0:
			if (loadError)
				return;

			// Restarting the cursor at 0 makes loadStepPending count the steps again this frame,
			// and only the step whose index equals loadDone is let through.
			loadCursor = 0;
			Renderer.initAssets();
			Renderer.initHud();
			RouteLoader.loadOffense();
			RouteLoader.loadDefense();

			// Equal counts mean every step has finished, possibly during this same frame.
			if (!loadError && loadDone == loadCursor) {

				try {
					CameraController.initialize();
					Renderer.resetLayout();
					RouteLoader.resetMatch();
					RouteLoader.startMatch();
					Input.setSoftkey(119, 7);
					state = 1;

				} catch (Exception e) {
					// A failure while setting up the match counts as a load error, so state stays
					// 0 and the ERROR screen shows.
					loadError = true;
				}
			}
			break;

		// 比赛
		case 1:
			Ticker.ticks++;
			RouteLoader.updateState();
			RouteLoader.advanceClock(elapsed);
			playFlow();
			// While the call screen is open, units, camera and scrolling stand still, but the
			// clock and the play flow still advance.
			if (!calling) {
				RouteLoader.updateUnits();
				CameraController.update();
				Renderer.updateCamera();
			}
			Renderer.tick();
			break;

		// 离开比赛：结束 MIDlet
		case 6:
			// Clearing running here lets run() leave its loop straight after this tick, before any
			// repaint.
			running = false;
			GameMidlet.instance.quit();
			break;
		}
	}

	// 比赛流程：选战术、开球/争球、比赛进行、结果、节与比赛结束
	private static void playFlow() {

		// 位置或比分变了：重建记分牌
		if (RouteLoader.positionChanged) {

			Renderer.updateScoreboard();
			RouteLoader.clearPositionChanged();
		}

		// 两分钟警告：不在比赛进行中时停表
		if (RouteLoader.twoMinuteWarning && flow != 2) {

			// A warning raised during a live play is held until the next dead ball.
			RouteLoader.twoMinuteWarning = false;
			RouteLoader.stopClock();
			say("TWO MINUTE WARNING");
		}

		// 死球时时钟走完：本节结束
		if (flow < 2 && Config.clock == 0 && Config.playType != 2 && !endQuarter())
			return;

		// If endQuarter just ended the game it returned false, and this switch is not reached.
		// flow 4 has no case, so nothing more happens after that.
		switch (flow) {

		// 选战术：开球由规则决定；电脑进攻时先选，踢球时玩家的防守随之而定，否则打开选战术画面
		case 0:
			if (Config.playType == 1) {

				// A kickoff takes the first special play on each side and never opens the call
				// screen.
				RouteLoader.playSlots[Config.possession] = RouteLoader.offensePlays[RouteLoader.offenseSpecialPlays[0][0]];
				RouteLoader.playSlots[Config.possession ^ 1] = RouteLoader.defensePlays[RouteLoader.defenseSpecialPlays[0][0]];
				lineUp();

			} else if (!calling) {

				RouteLoader.startPhaseTimer();
				// possession 1 means the computer attacks. cpuCall returns true only for its punt
				// or field goal, which also fixes the player's defense, so the lineup starts at
				// once; otherwise the player picks a defense.
				if (Config.possession == 1 && cpuCall())
					lineUp();
				else
					calling = true;
			}
			break;

		// 开球/争球前：玩家防守时先选一名队员；电脑进攻时自己开球
		case 1:
			// On the first frame of a lineup where the player defends, except kickoffs,
			// switchPlayer hands the player a defender.
			if (RouteLoader.stateFrames == 0 && Config.possession != 0 && Config.playType != 1)
				RouteLoader.switchPlayer();
			// When the computer holds the ball, it snaps by itself once stateFrames reaches 40.
			if (Config.possession != 0 && RouteLoader.stateFrames == 40)
				snap();
			break;

		// 比赛进行：松球等停顿数完后回到进行状态（2 = 带球过线，6 = 松球）；有结果即死球
		case 2:
			// suspendCount drops by one per frame. Live state 4 is requested again only when it is
			// 0, no other state is pending and the play has no result yet.
			if (RouteLoader.suspendCount > 0)
				RouteLoader.suspendCount--;
			if (!RouteLoader.hasNoResult())
				endPlay();
			else if (RouteLoader.matchState != 4 && RouteLoader.pendingMatchState == 0 && RouteLoader.suspendCount == 0) {

				endActions();
				RouteLoader.setPendingState(4);
			}
			break;

		// 死球：显示结果后进入下一次
		case 3:
			// nextPlay runs once, when the dead-ball state has counted 45 frames.
			if (RouteLoader.stateFrames == 45)
				nextPlay();
			break;
		}
	}

	// 电脑选 1 队的战术；玩家进攻时随玩家所选的 pick 应对；电脑踢球时玩家的防守也随之而定（返回 true）
	static boolean cpuCall() {

		int randomPlay = RouteLoader.randomRange(0, 21);
		// 进攻方的战术：第四档电脑够得着就射门，否则弃踢（进攻表的最后两项）
		int play = Config.possession == 0 ? pick : Config.down == 3 && Config.playType == 3
				? (67 + Config.line / 192 <= RouteLoader.getKickRange(1) ? 22 : 23) : randomPlay;

		// play / 6 and play % 6 give the grid cell: 22 is row 3, column 4, and 23 is row 3, column
		// 5, the last two cells.
		if (Config.possession == 1)
			RouteLoader.playSlots[1] = RouteLoader.offensePlays[RouteLoader.offenseGrid[play / 6][play % 6]];
		// 弃踢对弃踢回攻，射门对封阻射门（防守表的最后一项），其余随机
		if (Config.possession == 0 || play >= 22)
			RouteLoader.playSlots[Config.possession ^ 1] = RouteLoader.defensePlays[play == 23 ? RouteLoader.defenseSpecialPlays[0][2]
					: play == 22 ? RouteLoader.defenseGrid[3][5] : RouteLoader.defenseGrid[randomPlay / 6][randomPlay % 6]];
		// True only for plays 22 and 23. playFlow then lines up at once without opening the call
		// screen.
		return play >= 22;
	}

	// 两队按所选战术列队，球放在争球线上
	static void lineUp() {

		calling = false;
		RouteLoader.resetPlayEvents();
		RouteLoader.clearResult();
		CameraController.initialize();
		RouteLoader.setBallHolder(-1);
		RouteLoader.setControlled(-1);
		// The camera origin is put on the ball's spot: hashOffset across and the scrimmage line
		// along z.
		CameraController.origin.x = Config.hashOffset;
		CameraController.origin.z = Config.line;
		CameraController.setMode(Config.playType == 1 ? 32 : 512);
		RouteLoader.setupFormation(RouteLoader.getTeamPlay(), RouteLoader.getOpponentPlay());
		RouteLoader.setPendingState(Config.playType == 1 ? 1 : 3);
		RouteLoader.positionChanged = true;
		flow = 1;
	}

	// 开球（踢球员跑向球座上的球，CameraController 32）或争球（球交给四分卫），开表（附加分不计时）
	static void snap() {

		if (Config.playType != 1) {

			RouteLoader.startPlay();
			// possession * 11 selects unit 0 for team 0 and unit 11 for team 1.
			CameraController.snapTo(Config.possession * 11);
			RouteLoader.nextPlayType = 3;
		}
		RouteLoader.resetPhaseTimer();
		// An extra-point try is played with the clock stopped.
		RouteLoader.clockRunning = Config.playType != 2;
		RouteLoader.setPendingState(4);
		flow = 2;
	}

	// 死球：按结果定下一次的球权、争球线、档数、比分与比赛类型（本次的坐标里 offense 朝 -z 进攻）
	static void endPlay() {

		int type = RouteLoader.resultType;
		// quarterbackTeam is the side that attacked toward -z this play, while possession may have
		// changed through a turnover or a return. The branches below compare the two to tell what
		// happened.
		int offense = RouteLoader.quarterbackTeam;
		int held = Config.possession;
		int line = RouteLoader.resultLine;
		// 开球或已踢出的弃踢（同 CameraController 的判断）
		boolean kick = Config.playType == 1 || RouteLoader.puntTarget != -1;
		// True when nobody holds the ball at the whistle.
		boolean loose = !RouteLoader.hasBallHolder();
		String text = null;

		endActions();
		RouteLoader.stopAllUnits();
		CameraController.reset();
		RouteLoader.savePlayState();
		RouteLoader.resetPhaseTimer();
		// 只有界内擒抱不停表
		if (type != 3 || held != offense)
			RouteLoader.stopClock();

		if (Config.playType == 2) {

			// 附加分：达阵 2 分（防守方回攻达阵也是 2 分），踢进 1 分，然后开球
			if (type == 4 || type == 7)
				RouteLoader.scoreDelta[held] = (short) (type == 4 ? 2 : 1);
			kickoff(offense, 3840);

		} else if (type == 4) {

			// 达阵 6 分，然后附加分（对方 3 码线）
			RouteLoader.scoreDelta[held] = 6;
			// -9600 + 576 = -9024, in the scoring team's own coordinates.
			setNext(held, -9600 + 576, 2);
			text = "TOUCHDOWN";

		} else if (type == 7) {

			// A made field goal counts for the kicking side, which also kicks off next.
			RouteLoader.scoreDelta[offense] = 3;
			kickoff(offense, 3840);
			text = "FIELD GOAL";

		} else if (type == 5) {

			// 安全分：对方 2 分，在本方 20 码线开任意球
			RouteLoader.scoreDelta[held ^ 1] = 2;
			// The team that gave up the safety kicks from 5760.
			kickoff(held, 5760);
			text = "SAFETY";

		} else if (type == 9) {

			// 回攻方在本方端区死球：在本方 20 码线进攻
			setNext(line < 0 ? offense ^ 1 : offense, 5760, 3);
			text = "TOUCHBACK";

		} else if (type == 8) {

			// 射门不中：对方在争球线接管
			setNext(offense ^ 1, -Config.line, 3);
			text = "NO GOOD";

		} else {

			// 传球未完成：球回到争球线；踢出的球无人持有、或踢球方未满 10 码就触球（type 2，resultLine 已取反）：归接球方
			if (type == 6)
				line = Config.line;
			// For type 2 with a holder, the stored line is turned back into the offense's
			// coordinates.
			if (type == 2 && !loose)
				line = -line;
			// A kick that nobody holds, or a type 2 result, goes to the receivers. A spot beyond
			// -9600 is brought back to -5760, so -9800 becomes -5760.
			if (kick && (loose || type == 2) && held == offense) {

				// From here on, held names the receiving side.
				held = offense ^ 1;
				if (line < -9600)
					line = -5760;
			}

			// Possession changes hands, or the play was a kick: the new team starts a fresh
			// series.
			if (held != offense || kick) {

				// line is in the offense's coordinates, so it is negated when the other side takes
				// over: -3000 becomes 3000.
				setNext(held, held == offense ? line : -line, 3);
				// Kicks change possession without a TURNOVER message.
				if (held != offense && !kick)
					text = "TURNOVER";

			} else if (line <= Config.marker) {

				setNext(offense, line, 3);
				text = "FIRST DOWN";

			} else if (RouteLoader.nextDown()) {

				setNext(offense ^ 1, -line, 3);
				text = "TURNOVER ON DOWNS";

			} else {

				// The same team keeps the ball and savedDown is left as it is, so only the line,
				// hash and play type are saved here.
				RouteLoader.setSavedLine(line);
				RouteLoader.savedHash = RouteLoader.resultValue;
				RouteLoader.savedPlayType = 3;
			}
			// Reached only from the else branch. A kick kept by the receivers also falls through
			// here and reads TACKLED or OUT OF BOUNDS.
			if (text == null)
				text = type == 6 ? "INCOMPLETE" : type == 3 ? "TACKLED" : "OUT OF BOUNDS";
		}
		if (text != null)
			say(text);
		RouteLoader.setPendingState(5);
		flow = 3;
	}

	// 瞄准、防守换人、动作菜单与接球手标记到此结束：死球时，或带球过线、松球后回到进行状态时（stateFrames 重新计数，菜单的时刻作废）
	private static void endActions() {

		RouteLoader.endPassAim();
		RouteLoader.setReceiverSelect(false);
		Renderer.setMenuTimes();
		Renderer.setReceiverMarkers(false);
	}

	// 下一次由 team 从 line（它的坐标）开始：首攻（type 3）或附加分（type 2）
	private static void setNext(int team, int line, int type) {

		// Saved possession and quarterback team both become team, so the next play is laid out in
		// that team's coordinates, starting at down 0.
		RouteLoader.savedPossession = RouteLoader.savedQuarterbackTeam = team;
		RouteLoader.savedDown = 0;
		RouteLoader.savedHash = RouteLoader.resultValue;
		RouteLoader.setSavedLine(line);
		RouteLoader.setFirstDownMarker();
		RouteLoader.savedPlayType = type;
	}

	// 下一次由 team 从 line 开球（对方接球后球权随接球者改变，quarterbackTeam 仍是开球方：回攻朝 +z）
	private static void kickoff(int team, int line) {

		setNext(team, line, 1);
		// Kickoffs start from the middle of the field, not from where the ball died.
		RouteLoader.savedHash = 0;
	}

	// 下一次：记入比分与位置，回到选战术
	static void nextPlay() {

		RouteLoader.applyPlayState();
		Renderer.clearMessage();
		RouteLoader.setPendingState(2);
		flow = 0;
	}

	// 节结束：停表，下一节重新选战术（下半场与加时由另一队开球）；第四节后比分不同、或加时后比赛结束（返回 false），
	// 记分牌仍显示刚打完的一节；平局进入加时（第 5 节，记分牌显示 OT）
	static boolean endQuarter() {

		RouteLoader.stopClock();
		RouteLoader.positionChanged = true;
		// quarter 4 is overtime. Index 3 is the fourth quarter, which ends the game unless the
		// scores are tied: 21-14 ends it, while 14-14 goes on to quarter 4.
		if (Config.quarter == 4 || Config.quarter == 3 && Config.scores[0] != Config.scores[1]) {

			flow = 4;
			say("FINAL  YOU " + Config.scores[0] + "  CPU " + Config.scores[1]);
			Renderer.showMessage(0);
			return false;
		}
		RouteLoader.resetClock();
		// After the increment, 2 starts the second half and 4 starts overtime. The side that did
		// not open the game kicks off from 3840 at the centre, with down and timeouts reset.
		if (++Config.quarter == 2 || Config.quarter == 4) {

			RouteLoader.setPossession(Config.firstTeam ^ 1);
			RouteLoader.quarterbackTeam = Config.firstTeam ^ 1;
			RouteLoader.setLine(3840);
			RouteLoader.setHashOffset(0);
			Config.down = 0;
			Config.playType = 1;
			Config.timeouts = 3;
		}
		say(Config.quarter == 2 ? "HALFTIME" : "END OF QUARTER");
		calling = false;
		flow = 0;
		// True lets playFlow go on to the call screen in the same frame.
		return true;
	}

	// 弹出消息
	private static void say(String text) {

		Input.message.setLength(0);
		Input.message.append(text);
		Renderer.showMessage(30);
	}

	// 选战术画面：上下移动一项，左右移动一行（6 项），确认键选定；电脑随之选 1 队的战术
	private static void callKey(int mask) {

		// Up and down step one play with wraparound, left and right one row of 6. From 0, up gives
		// 23; from 2, left gives 20; from 20, right gives 2.
		if ((mask & 0x201) != 0)
			pick = (pick + 23) % 24;
		else if ((mask & 0x8002) != 0)
			pick = (pick + 1) % 24;
		else if ((mask & 0x804) != 0)
			pick = (pick + 18) % 24;
		else if ((mask & 0x2008) != 0)
			pick = (pick + 6) % 24;
		else if ((mask & 0x1010) != 0) {

			// The player's play is stored first, then cpuCall fills the computer's side based on
			// pick.
			RouteLoader.playSlots[0] = playAt(pick);
			cpuCall();
			lineUp();
		}
	}

	// 玩家一方（进攻或防守）战术表的第 i 项
	private static Segment playAt(int i) {

		return Config.possession == 0 ? RouteLoader.offensePlays[RouteLoader.offenseGrid[i / 6][i % 6]]
				: RouteLoader.defensePlays[RouteLoader.defenseGrid[i / 6][i % 6]];
	}

	// 选战术画面：列出本方（进攻或防守）的战术名，光标项反白
	static void drawCalling(Painter p, int w, int h) {

		Graphics g = p.graphics;
		Font f = Geometry.font;
		int lh = f.getHeight();
		// One line is kept for the title, so rows counts the play lines that fit above the status
		// bar.
		int rows = (h - StatusBar.height) / lh - 1;
		// The list scrolls to keep pick centred, clamped at both ends. With 8 rows and pick 22,
		// first goes from 18 to 16, showing plays 16 to 23.
		int first = pick - rows / 2;

		if (first > 24 - rows)
			first = 24 - rows;
		if (first < 0)
			first = 0;

		p.setColor(0);
		p.fillRect(0, 0, w, h);
		g.setFont(f);
		p.setColor(0xffff00);
		g.drawString(Config.possession == 0 ? "OFFENSE" : "DEFENSE", w >> 1, 0, Graphics.HCENTER | Graphics.TOP);

		for (int i = first; i < 24 && i < first + rows; i++) {

			// Lines start one line down, below the OFFENSE or DEFENSE title.
			int y = (i - first + 1) * lh;
			Sequence name = playAt(i).name;

			if (i == pick) {

				p.setColor(0xffffff);
				p.fillRect(0, y, w, lh);
				p.setColor(0);
			} else {

				p.setColor(0xffffff);
			}
			g.drawChars(name.chars, 0, name.length, 4, y, Graphics.TOP | Graphics.LEFT);
		}
		StatusBar.draw(p, w, h);
	}

	// 按下按键（掩码）
	static void pressKey(int mask) {

		Input.lastPressed = mask;
		// 方向键：按住时 Unit 每帧按它转向（Input.directionFor）；确认键等不记入，否则按住时每帧重复
		if ((mask & 0x1ef0f) != 0)
			Input.pressed = mask;

		// 软键（32 = 左，64 = 右，即 softKeyCommands[mask >> 6]）：带命令时作为命令事件
		if ((mask == 32 || mask == 64) && StatusBar.softKeyCommands[mask >> 6] != -1) {

			// mask >> 6 maps 32 to slot 0 and 64 to slot 1.
			Input.commandPressed = true;
			Input.command = StatusBar.softKeyCommands[mask >> 6];
		}

		// Outside a match, only the key state and the soft-key command are recorded.
		if (state != 1)
			return;

		// 选战术画面
		if (calling && (mask & 0xba1f) != 0) {

			callKey(mask);
			return;
		}

		// 暂停（# 键）：死球时停表
		if (mask == 262144 && flow != 2 && RouteLoader.clockRunning && Config.timeouts > 0) {

			Config.timeouts--;
			RouteLoader.stopClock();
			RouteLoader.positionChanged = true;
			say("TIMEOUT");
			return;
		}

		// 开球/争球前：玩家进攻时确认键开球，防守时换人
		if (flow == 1 && (mask & 0x1010) != 0) {

			if (Config.possession == 0)
				snap();
			else
				RouteLoader.switchPlayer();
			return;
		}

		// 动作菜单先处理：打开着的菜单收下按键（返回 false）；收起时（防守方确认键打开换人与菜单）再交给队员
		if (!Renderer.handleKey(mask))
			return;

		// 比赛进行中：玩家控制的队员还在等按键时由方向键接管（Unit.tryFollow）
		if (flow == 2 && RouteLoader.hasControlled()) {

			Unit unit = RouteLoader.getControlled();
			boolean fire = (mask & 0x1010) != 0;
			boolean passer = unit.role == 4;
			// While the unit waits for input, the key becomes a follow order. For the passer, the
			// fire key goes through tryFollow and onInput is skipped.
			if (RouteLoader.waitingForInput) {

				RouteLoader.setSelectionMode(2);
				// 四分卫的确认键也接管（随后开始传球）
				if (fire && passer)
					Input.pressed = mask;
				unit.tryFollow();
			}
			// 确认键：四分卫传球，持球者打开动作菜单，防守方换人（Unit.onInput）
			if (fire && (!passer || !RouteLoader.waitingForInput))
				unit.onInput(mask);
		}
	}

	// 松开按键（掩码）：交给玩家控制的单位
	static void releaseKey(int mask) {

		// A release goes only to an active unit that is not run by AI.
		if (state == 1 && RouteLoader.hasActiveUnit() && !RouteLoader.getActiveUnit().isAI)
			RouteLoader.getActiveUnit().onRelease(mask);
	}

	// 绘制当前状态
	static void render(Painter p) {

		int w = GameCanvas.instance.getWidth();
		int h = GameCanvas.instance.getHeight();
		Graphics g = p.graphics;

		p.setClip(0, 0, w, h);

		// 选战术画面
		if (calling) {

			drawCalling(p, w, h);
			return;
		}

		// 加载出错 / 加载中
		if (loadError || state == 0) {

			p.setColor(0);
			p.fillRect(0, 0, w, h);
			p.setColor(0xffffff);
			g.setFont(Font.getDefaultFont());

			if (loadError) {

				g.drawString("ERROR", w >> 1, h >> 1, Graphics.HCENTER | Graphics.BASELINE);

			} else {

				g.drawString("LOADING", w >> 1, (h >> 1) - 4, Graphics.HCENTER | Graphics.BASELINE);
				p.drawRect(13, h >> 1, w - 27, 5);
				// The bar grows with the steps done: at width 128 with 2 of 4 steps done it is 98
				// * 2 / 4 = 49 pixels. The loadCursor check avoids dividing by zero before any
				// step is counted.
				if (loadCursor > 0)
					p.fillRect(15, (h >> 1) + 2, (w - 30) * loadDone / loadCursor, 2);
			}
			return;
		}

		// 球场：drawScreen 的偏移以整个球场（320 x 720 像素）的左上角为原点，getOffsetX/Y 以球场中心为原点（同 projectPosition）
		Renderer.drawScreen(p, Renderer.getOffsetX() + 160, Renderer.getOffsetY() + 360);

		// 球的影子，再按深度画球员与球
		p.setClip(0, 0, w, h - StatusBar.height);
		// The field clip stops players and ball at the soft-key bar.
		drawViews(p);

		// 记分牌；接球手标记与画面外提示画在其上（标记可夹到记分牌处）
		Renderer.drawLabels(p);
		// The play-area clip is set again, so markers drawn after the labels are also cut at the
		// soft-key bar.
		p.setClip(0, 0, w, h - StatusBar.height);
		Renderer.drawReceiverMarkers(p);
		Renderer.drawOffscreenMarker(p);

		// 软键栏、瞄准时的传球计量条、动作菜单、弹出消息
		StatusBar.draw(p, w, h);
		if (RouteLoader.passAiming)
			Renderer.drawPassMeter(p);
		Renderer.drawOverlay(p);
		Input.drawMessage(p);
	}

	// 深度排序用
	private static CameraView[] views = new CameraView[23];

	// 先画贴地的影子，再把 22 名球员与球按 z 从远到近（屏幕从上到下）插入排序后画出
	private static void drawViews(Painter p) {

		// The shadow goes first, so every sprite covers it.
		CameraController.shadowView.draw(p);
		for (int i = 0; i < 23; i++) {

			// Index 22 is the ball; 0 to 21 are the units.
			CameraView v = i < 22 ? RouteLoader.units[i].sprite.renderer : CameraController.ballView;
			int j = i;
			// Insertion sort on ascending z rebuilds the order every frame. Farther sprites with
			// smaller z are drawn first and nearer ones overlap them, and sprites with equal z
			// keep their order.
			for (; j > 0 && views[j - 1].position.z > v.position.z; j--)
				views[j] = views[j - 1];
			views[j] = v;
		}
		for (int i = 0; i < 23; i++)
			views[i].draw(p);
	}
}
