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
	static int loadDone;
	static boolean loadError;

	// 画布即 GameCanvas.instance
	Engine(GameCanvas c) {

		Input.screenArea.set(0, 0, c.getWidth(), c.getHeight());
		StatusBar.init(c.getWidth(), c.getHeight());
	}

	// 启动游戏线程
	static void start() {

		running = true;
		new Thread(GameCanvas.instance.engine).start();
	}

	// 当前加载步骤完成
	static void loadStep() {

		loadDone++;
	}

	public final void run() {

		Renderer.initLayout();

		while (running) {

			long frameStart = System.currentTimeMillis();

			if (!GameMidlet.instance.paused) {

				Input.keyPressed = false;

				try {
					GameCanvas.instance.processEvents();
					tick();
				} catch (Exception e) {
				}

				GameCanvas.instance.repaint();
				GameCanvas.instance.serviceRepaints();
			}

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

			loadCursor = 0;
			Renderer.initAssets();
			Renderer.initRoster();
			RouteLoader.loadOffense();
			RouteLoader.loadDefense();

			if (!loadError && loadDone == loadCursor) {

				try {
					CameraController.initialize();
					Renderer.resetLayout();
					RouteLoader.resetMatch();
					RouteLoader.startMatch();
					Input.setSoftkey(119, 7);
					state = 1;

				} catch (Exception e) {
					loadError = true;
				}
			}
			break;

		// 比赛
		case 1:
			RouteLoader.updateState();
			RouteLoader.advanceClock(FRAME_MILLIS);
			RouteLoader.updateUnits();
			CameraController.update();
			Renderer.updateState();
			Renderer.tick();
			break;

		// 离开比赛：结束 MIDlet
		case 6:
			running = false;
			GameMidlet.instance.quit();
			break;
		}
	}

	// 按下按键（掩码）
	static void pressKey(int mask) {

		Input.pressed = Input.lastPressed = mask;

		// 软键：带命令时作为命令事件
		if (mask == 32 && StatusBar.keyCodes[0] != -1) {

			Input.keyPressed = true;
			Input.keyCode = StatusBar.keyCodes[0];

		} else if (mask == 64 && StatusBar.keyCodes[1] != -1) {

			Input.keyPressed = true;
			Input.keyCode = StatusBar.keyCodes[1];
		}

		if (state == 1)
			Renderer.handleKey(mask);
	}

	// 松开按键（掩码）：交给玩家控制的单位
	static void releaseKey(int mask) {

		if (state == 1 && RouteLoader.hasActiveUnit() && !RouteLoader.getActiveUnit().isAI)
			RouteLoader.getActiveUnit().applyFireInput(mask);
	}

	// 绘制当前状态
	static void render(Painter p) {

		int w = GameCanvas.instance.getWidth();
		int h = GameCanvas.instance.getHeight();
		Graphics g = p.graphics;

		p.setClip(0, 0, w, h);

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
				if (loadCursor > 0)
					p.fillRect(15, (h >> 1) + 2, (w - 30) * loadDone / loadCursor, 2);
			}
			return;
		}

		// 球场：偏移以整个球场（320 x 720 像素）的左上角为原点
		Renderer.drawScreen(p, Renderer.getOffsetX() + 160, Renderer.getOffsetY() + 360);

		p.setClip(0, 0, w, h - StatusBar.height);
		Renderer.drawPanels(p);
		Renderer.drawHint(p);

		StatusBar.draw(p, w, h);
		Renderer.drawOverlay(p);
		Renderer.drawLabels(p);

		Input.drawMessage(p);
	}
}
