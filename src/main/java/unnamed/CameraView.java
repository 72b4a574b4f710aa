package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 精灵实例
 * 从精灵表中取 bounds 区域，画在 position 投影到屏幕的位置减去锚点处
 */
public final class CameraView {

	// 精灵表
	Image sheet;
	// 精灵表中的源矩形（y 为左边，x 为上边）
	Rect bounds;
	// 锚点（帧内相对左上角的偏移）
	Point anchor;
	// 世界坐标（可与单位或球共用同一对象）
	Vec3 position;
	boolean visible;
	// 贴地显示（影子），高度保持为 0
	boolean onGround;

	// 投影用的临时点
	private static Point screen = new Point();

	public CameraView(Image image) {

		sheet    = image;
		bounds   = new Rect();
		anchor   = new Point();
		position = new Vec3();
		visible  = true;
	}

	// 绘制：屏幕位置 = 投影位置 - 锚点
	final void draw(Painter painter) {

		if (!visible)
			return;

		// screen is a shared static point, so the projected position holds only until the next
		// draw call.
		Renderer.projectPosition(position, screen);
		// 20 = TOP | LEFT，0 = TRANS_NONE
		painter.graphics.drawRegion(sheet, bounds.y, bounds.x, bounds.width, bounds.height, 0,
				screen.x - anchor.x, screen.y - anchor.y, 20);
	}
}
