package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * MIDlet 基类
 * 记录启动时间与暂停状态，由 GameLauncher 设置 instance
 */
public abstract class GameMidlet extends MIDlet {

	// 当前 MIDlet（GameLauncher.launch 设置）
	static GameMidlet instance = null;

	// 首次启动的时间（毫秒）
	long startTime;
	// 暂停中：不绘制，游戏循环不推进
	boolean paused = false;

	protected void startApp() {

		// Resets input so keys held when the app was paused do not stay pressed.
		GameCanvas.resetInput();
		paused = false;
	}

	protected void pauseApp() {

		paused = true;
		// Closed players are removed from the cache and created again on the next getPlayer.
		PlayerBase.current().releaseAll();
	}

	protected void destroyApp(boolean unconditional) {

		// Only sets paused; the game thread stops through quit or shutdown.
		paused = true;
	}

	// 结束游戏与 MIDlet
	public abstract void quit();

	// 启动或从暂停恢复（resumed = 之前已启动过）
	public abstract void resumeGame(boolean resumed);

	// 画布被隐藏（声音已由画布释放）
	final void onHide() {

		paused = true;
	}

	// 画布重新显示
	final void onShow() {

		paused = false;
		GameCanvas.resetInput();
		GameCanvas.instance.repaint();
	}
}
