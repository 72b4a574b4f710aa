package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 启动器
 * 创建画布并启动引擎；处理关闭与挂起
 */
public final class GameLauncher {

	// m：用于取得 Display 的 MIDlet；g：游戏的 MIDlet（MainMIDlet 两者都传自己）
	public static void launch(MIDlet m, GameMidlet g) {

		boolean launched = GameCanvas.instance != null;

		if (!launched) {

			GameMidlet.instance = g;
			g.startTime = System.currentTimeMillis();
			new GameCanvas();
			// 恢复时不再重设：画面已是当前画面（resumeGame 放回 restoreDisplay 保存的画面）
			Display.getDisplay(m).setCurrent(GameCanvas.instance);
		}

		GameCanvas.instance.init();
		g.resumeGame(launched);
	}

	// 停止游戏线程并释放声音
	public static void shutdown() {

		Engine.running = false;
		PlayerBase.current().releaseAll();
	}

	// 其他画面被切到前台：暂停游戏
	public static void suspend() {

		GameMidlet.instance.paused = true;
	}
}
