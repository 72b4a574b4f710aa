/*
 * Lays out and draws the bottom soft-key bar; init must run with the screen size before draw,
 * which fills the bar with colour 0 and draws each soft key's text whose command number is not -1.
 */
package unnamed;

/**
 * 软键栏
 * 屏幕底部一行：左右软键的命令（即文字编号）与标签位置
 */
public final class StatusBar {

	// 软键栏高度（像素）
	static int height = 15;
	// 左 [0] / 右 [1] 软键上的命令编号，-1 = 无
	static int[] softKeyCommands = { -1, -1 };
	// 左 / 右软键标签的矩形（y 为左边，x 为上边）
	static Rect[] labelRects = { new Rect(), new Rect() };

	// 标签宽度：两侧各 31 像素，中间是计量条
	private static final int LABEL_WIDTH = 31;

	// 按屏幕大小放置标签
	static void init(int w, int h) {

		labelRects[0].set(0, h - height, LABEL_WIDTH, height);
		// The right label starts LABEL_WIDTH pixels from the right edge, e.g. at 97 on a 128-wide
		// screen.
		labelRects[1].set(w - LABEL_WIDTH, h - height, LABEL_WIDTH, height);
	}

	// 绘制软键栏底色与软键标签
	static void draw(Painter p, int w, int h) {

		p.setClip(0, h - height, w, height);
		p.setColor(0);
		p.fillRect(0, h - height, w, height);

		if (softKeyCommands[0] != -1)
			Input.drawTextBox(p, Geometry.font, 0xffffff, Sound.getText(softKeyCommands[0]), labelRects[0], 6);
		if (softKeyCommands[1] != -1)
			Input.drawTextBox(p, Geometry.font, 0xffffff, Sound.getText(softKeyCommands[1]), labelRects[1], 10);
	}
}
