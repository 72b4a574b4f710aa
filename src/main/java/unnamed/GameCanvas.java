/*
 * Captures MIDP key callbacks into a 16-slot ring buffer and static bitmasks. processEvents merges
 * the masks into keyState and drains the queue into Engine.pressKey and Engine.releaseKey.
 * Painting goes through Engine.render via a Painter bound to each Graphics. init creates the
 * engine and painter only once, and paint draws nothing before that or while the game is paused.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布
 * 继承自 Canvas，处理按键输入并负责渲染
 * 按键状态以位掩码记录
 */
public final class GameCanvas extends Canvas {

	/**
	 * Set by the constructor; resetInput uses it to flush the queue.
	 */
	static GameCanvas instance = null;

	// 渲染设备
	private Painter screen;
	// 游戏核心引擎
	Engine engine;

	// 按键事件环形队列
	private int   keyTypes[]  = new int[16];
	private int   keyCodes[]  = new int[16];
	private long  keyTimes[]  = new long[16];
	private int   queueHead   = 0;
	private int   queueTail   = 0;

	// 按键位掩码状态（由 processEvents 汇总生成）
	static int keyState;             // 当前帧按住的键
	private static int pressedMask;  // 本帧新按下的键
	private static int repeatMask;   // 长按重复的键
	private static int releasedMask; // 本帧释放的键

	/**
	 * While positive, key callbacks are ignored. Each processEvents call lowers it by one.
	 */
	private static int inputLock = 0;

	public static long elapsedMillis() {

		return System.currentTimeMillis() - GameMidlet.instance.startTime;
	}

	/**
	 * A fixed 128x160 is reported whatever the real screen size.
	 */
	public final int getWidth() {

		return 128;
	}

	public final int getHeight() {

		return 160;
	}

	GameCanvas() {

		instance = this;
	}

	// 汇总按键状态并分发事件
	final void processEvents() {

		if (inputLock > 0)
			inputLock--;

		keyState   &= ~releasedMask;  // 清除已释放的键
		keyState   |= pressedMask;    // 加入新按下的键
		releasedMask = pressedMask &= releasedMask;  // 更新释放掩码
		pressedMask  = 0;
		repeatMask   = 0;

		int event;
		int code;

		for (; queueHead != queueTail;) {

			event = keyTypes[queueTail];

			// Types 3 and 4 carry an already-mapped code; other types are mapped from raw key
			// codes.
			code = keyTypes[queueTail] != 3 && keyTypes[queueTail] != 4
					? keyToMask(keyCodes[queueTail])
					: keyCodes[queueTail];

			++queueTail;
			if (queueTail == 16)
				queueTail = 0;

			// Only types 1 and 2 reach the engine; other types are dequeued and dropped.
			if (event == 1)
				Engine.pressKey(code);
			if (event == 2)
				Engine.releaseKey(code);
		}
	}

	// 将按键码映射为内部位掩码
	private static int keyToMask(int keyCode) {

		if (keyCode == -1)
			return 1;   // 上
		else if (keyCode == -2)
			return 2;   // 下
		else if (keyCode == -3)
			return 4;   // 左
		else if (keyCode == -4)
			return 8;   // 右
		else if (keyCode == -5)
			return 16;  // 选择
		else if (keyCode == -6)
			return 32;  // 软键1
		else if (keyCode == -8)
			return 524288;
		else if (keyCode == -7)
			return 64;  // 软键2
		else if (keyCode >= 48 && keyCode <= 57)
			return 128 << keyCode - 48;  // 数字键 0-9
		else if (keyCode == 42)
			return 131072;  // 星号
		else
			return keyCode == 35 ? 262144 : 0;  // # 键
	}

	public static void resetInput() {

		inputLock    = 0;
		keyState     = 0;
		pressedMask  = 0;
		repeatMask   = 0;
		releasedMask = 0;
		// Drops every queued event by making head equal tail.
		instance.queueHead = instance.queueTail;
	}

	protected final void keyPressed(int keyCode) {

		if (inputLock > 0)
			return;

		enqueue(1, keyCode, System.currentTimeMillis()
				- GameMidlet.instance.startTime);

		pressedMask |= keyToMask(keyCode);
	}

	protected final void keyReleased(int keyCode) {

		if (inputLock > 0)
			return;

		releasedMask |= keyToMask(keyCode);
		enqueue(2, keyCode, System.currentTimeMillis()
				- GameMidlet.instance.startTime);
	}

	protected final void keyRepeated(int keyCode) {

		if (inputLock > 0)
			return;

		repeatMask |= keyToMask(keyCode);
	}

	// 将按键事件入队
	private void enqueue(int type, int keyCode, long time) {

		keyTypes[queueHead] = type;
		keyCodes[queueHead] = keyCode;
		keyTimes[queueHead] = time;

		++queueHead;
		if (queueHead == 16)
			queueHead = 0;

		// When the buffer is full, the oldest event is dropped, so at most 15 stay pending.
		if (queueHead == queueTail) {

			++queueTail;
			if (queueTail == 16)
				queueTail = 0;
		}
	}

	protected final void paint(Graphics graphics) {

		if (engine == null || screen == null)
			return;

		if( GameMidlet.instance.paused )
			return;

		screen.bind(graphics);

		// Render exceptions are swallowed so they never leave paint.
		try {
			Engine.render(screen);
			
		} catch (Exception exception) {
		}
	}

	private boolean started = false;

	final void init() {

		// Repeated calls keep the first engine and painter.
		if (started)
			return;

		engine = new Engine(this);
		Engine.start();
		setFullScreenMode(true);
		screen = new Painter();
		started = true;
	}

	protected final void hideNotify() {

		// Releases everything held by the current PlayerBase before notifying the MIDlet.
		PlayerBase.current().releaseAll();
		GameMidlet.instance.onHide();
	}

	protected final void showNotify() {

		GameMidlet.instance.onShow();
	}
}
