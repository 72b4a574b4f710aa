/*
 * Holds the key and soft-key state fed in by the canvas and Engine, maps key masks to eight
 * directions, and places commands on the two soft keys. It also draws text: single lines aligned
 * by hand, text aligned inside a Rect, and a word-wrapped pop-up message that stays until message
 * is emptied.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 输入状态与文字绘制
 * 按键掩码见 GameCanvas.keyToMask：上 1 下 2 左 4 右 8 选择 16，
 * 软键 32 / 64，数字键 n = 128 << n
 */
public final class Input {

	// 最近一次按下的键（consume() 清除；按住时由 Unit 每帧重复分派）
	static int pressed;
	// 最近一次按下的键（不被 consume() 清除）
	static int lastPressed;

	// 本帧按下了带命令的软键，command = 该命令（文字编号）；每帧清除
	static boolean commandPressed;
	/**
	 * command means something only while commandPressed is true.
	 */
	static int command;

	// 整个屏幕（y 为左边，x 为上边）
	static Rect screenArea = new Rect();
	// 屏幕布局：把整屏缩为游戏区域
	static InputConfig layout = new InputConfig();

	// 弹出消息的文字，清空即不显示
	static Sequence message = new Sequence(128);
	private static Font messageFont;
	private static Rect messageRect;
	private static int messageAlign;

	// 吃掉当前按键，停止按住时的重复分派
	static void consume() {

		pressed = 0;
	}

	// 按键掩码 -> 八方向（0 = 上，顺时针，2 = 右，4 = 下，6 = 左），-1 = 非方向键
	static int directionFor(int mask) {

		// Tests run in order and the first match wins, so a mask with both up and right bits gives
		// 0.
		if ((mask & 0x201) != 0)    // 上 / 2
			return 0;
		if ((mask & 0x400) != 0)    // 3
			return 1;
		if ((mask & 0x2008) != 0)   // 右 / 6
			return 2;
		if ((mask & 0x10000) != 0)  // 9
			return 3;
		if ((mask & 0x8002) != 0)   // 下 / 8
			return 4;
		if ((mask & 0x4000) != 0)   // 7
			return 5;
		if ((mask & 0x804) != 0)    // 左 / 4
			return 6;
		if ((mask & 0x100) != 0)    // 1
			return 7;
		return -1;
	}

	// 把命令 cmd 放到空闲的软键上（先右后左）；type 为 lcdui Command 类型（4 = OK），不影响位置
	static void setSoftkey(int cmd, int type) {

		// A command already on either key is not added twice, and when both keys are taken the
		// call does nothing.
		if (StatusBar.softKeyCommands[0] == cmd || StatusBar.softKeyCommands[1] == cmd)
			return;

		if (StatusBar.softKeyCommands[1] == -1)
			StatusBar.softKeyCommands[1] = cmd;
		else if (StatusBar.softKeyCommands[0] == -1)
			StatusBar.softKeyCommands[0] = cmd;
	}

	// 从软键上移除命令 cmd
	static void clearSoftkey(int cmd) {

		for (int i = 0; i < 2; i++) {

			if (StatusBar.softKeyCommands[i] == cmd)
				StatusBar.softKeyCommands[i] = -1;
		}
	}

	// 在 (x, y) 按锚点 align 绘制文字（align 用 Graphics 的位，可含 VCENTER）
	static void drawText(Painter p, Font font, int color, Sequence seq, int x, int y, int align) {

		Graphics g = p.graphics;
		g.setFont(font);
		// Alignment is applied by hand and the text drawn with TOP | LEFT, because MIDP text
		// anchors do not accept VCENTER.
		int w = font.charsWidth(seq.chars, 0, seq.length);

		if ((align & Graphics.HCENTER) != 0)
			x -= w >> 1;
		else if ((align & Graphics.RIGHT) != 0)
			x -= w;

		if ((align & Graphics.VCENTER) != 0)
			y -= font.getHeight() >> 1;
		else if ((align & Graphics.BOTTOM) != 0)
			y -= font.getHeight();

		g.setColor(color);
		g.drawChars(seq.chars, 0, seq.length, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// 在矩形 r 内按 align 对齐绘制文字（3 居中，1 水平居中靠上，6 左中，10 右中）
	static void drawTextBox(Painter p, Font font, int color, Sequence seq, Rect r, int align) {

		// Rect keeps its left edge in y and its top in x, so the anchor point is built from those.
		int x = r.y;
		if ((align & Graphics.HCENTER) != 0)
			x += r.width >> 1;
		else if ((align & Graphics.RIGHT) != 0)
			x += r.width;

		int y = r.x;
		if ((align & Graphics.VCENTER) != 0)
			y += r.height >> 1;
		else if ((align & Graphics.BOTTOM) != 0)
			y += r.height;

		drawText(p, font, color, seq, x, y, align);
	}

	// 填充矩形（标志无作用）
	static void drawBox(Painter p, Rect r, int color, boolean fill) {

		p.setColor(color);
		p.fillRect(r.y, r.x, r.width, r.height);
	}

	// 显示 message：记录字体、区域与对齐，由 drawMessage 每帧绘制直到清空
	static void showMessage(Font font, Rect r, int align) {

		messageFont  = font;
		messageRect  = r;
		messageAlign = align;
	}

	// 在消息区域内按词换行绘制 message（水平对齐取 messageAlign，从上往下排）
	static void drawMessage(Painter p) {

		if (message.length == 0 || messageRect == null)
			return;

		Graphics g = p.graphics;
		Rect r = messageRect;
		char[] c = message.chars;
		int n = message.length;

		g.setFont(messageFont);
		p.setClip(r.y, r.x, r.width, r.height);
		p.setColor(0xffffff);

		int y = r.x;
		int start = 0;
		while (start < n) {

			// 跳过行首空格
			while (start < n && c[start] == ' ')
				start++;
			if (start >= n)
				break;

			// 找出本行能放下的最长一段
			int end = start;
			int lastSpace = -1;
			// Scans until the first character that would overflow the width, or until a newline.
			while (end < n && c[end] != '\n') {

				if (c[end] == ' ')
					lastSpace = end;
				if (messageFont.charsWidth(c, start, end - start + 1) > r.width)
					break;
				end++;
			}

			// Only a line cut by width is broken back at its last space. For "AB CDE" overflowing
			// at E, the line ends after "AB", and the space is skipped at the start of the next
			// line.
			if (end < n && c[end] != '\n') {

				// A word longer than a line is cut where it overflows. At least one character is
				// always drawn, so the loop keeps moving forward.
				if (lastSpace > start)
					end = lastSpace;   // 在空格处断开
				else if (end == start)
					end = start + 1;   // 单个字符也放不下
			}

			int w = messageFont.charsWidth(c, start, end - start);
			int x = r.y;
			if ((messageAlign & Graphics.HCENTER) != 0)
				x += (r.width - w) >> 1;
			else if ((messageAlign & Graphics.RIGHT) != 0)
				x += r.width - w;

			g.drawChars(c, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
			y += messageFont.getHeight();

			start = end;
			if (start < n && c[start] == '\n')
				start++;
		}
	}
}
