/*
 * On the first launch, creates the canvas and makes it the current screen, then initialises the
 * canvas and starts or resumes the game on every call. shutdown stops the thread and frees sound,
 * and suspend pauses the game.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 启动器
 * 创建画布并启动引擎；处理关闭与挂起
 */
public final class GameLauncher {

	// midlet：用于取得 Display 的 MIDlet；game：游戏的 MIDlet（MainMIDlet 两者都传自己）
	public static void launch(MIDlet midlet, GameMidlet game) {

		// An existing canvas means this call is a resume.
		boolean launched = GameCanvas.instance != null;

		if (!launched) {

			GameMidlet.instance = game;
			game.startTime = System.currentTimeMillis();
			new GameCanvas();
			// 恢复时不再重设：画面已是当前画面（resumeGame 放回 restoreDisplay 保存的画面）
			Display.getDisplay(midlet).setCurrent(GameCanvas.instance);
		}

		GameCanvas.instance.init();
		game.resumeGame(launched);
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
