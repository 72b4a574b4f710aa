/*
 * Thin wrapper that passes drawing calls to the Graphics of the frame being painted. bind must set
 * it before any other call, because every method uses graphics directly and holds no other state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图器
 * 包装当前帧的 Graphics，绘图调用直接转发
 */
public final class Painter {

	Graphics graphics;

	// 绑定本帧的 Graphics
	final void bind(Graphics g) {

		graphics = g;
	}

	final void setColor(int rgb) {

		graphics.setColor(rgb);
	}

	final void fillRect(int x, int y, int w, int h) {

		graphics.fillRect(x, y, w, h);
	}

	final void drawRect(int x, int y, int w, int h) {

		graphics.drawRect(x, y, w, h);
	}

	final void drawLine(int x1, int y1, int x2, int y2) {

		graphics.drawLine(x1, y1, x2, y2);
	}

	final void setClip(int x, int y, int w, int h) {

		graphics.setClip(x, y, w, h);
	}

	final void drawImage(Image image, int x, int y, int anchor) {

		graphics.drawImage(image, x, y, anchor);
	}
}
