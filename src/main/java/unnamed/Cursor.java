/*
 * Draws a 10x10 bordered marker with a filled dot on the side chosen by direction. While pass
 * aiming is active, a direction triangle is also drawn, except for kind 5. Kind 5 always gets a
 * vertical mark inside the box.
 */
package unnamed;

/**
 * 光标标记
 * 根据可见状态、方向和颜色绘制带边框的方块、圆点与方向三角形
 */
public final class Cursor {

	// 可见性、位置、颜色、方向
	private boolean visible;
	private Point position;
	private int    color;
	private int    direction;

	// 各方向对应的三角形顶点
	private static int[][][] shapes = {

			{ { 5, 2 }, { 9, 7 }, { 1, 7 } },
			{ { 2, 5 }, { 7, 9 }, { 7, 1 } },
			{ { 8, 5 }, { 3, 9 }, { 3, 1 } },
			{ { 5, 8 }, { 9, 3 }, { 1, 3 } }
	};

	// 各方向圆点的偏移（x, y 成对存放）：圆点骑在朝向目标的那条边上（上、左、右、下）
	static int[] offsets = { 3, -2, -2, 3, 8, 3, 3, 8 };

	/**
	 * Kind 5 skips the triangle and draws the inner mark instead.
	 */
	private int kind = 0;

	public Cursor(int type) {

		kind     = type;
		position = new Point();
		color    = 0x3E50D;
		direction = 0;
		visible  = false;
	}

	final void setVisible(boolean visible) {

		this.visible = visible;
	}

	// 配置光标属性：方向、颜色、位置
	final void configure(int dir, int colorIdx, int px, int py) {

		direction  = dir;
		// The box's top-left corner is placed 5 left and 3 above the given point.
		position.x = px - 5;
		position.y = py - 3;

		// Index 0 and 1 pick their own colours; any other value picks the third.
		if (colorIdx == 0)
			color = 0x3E50D;
		else if (colorIdx == 1)
			color = 0xD8E503;
		else
			color = 0xE91024;
	}

	// 绘制光标
	final void draw(Painter painter) {

		if (!visible)
			return;

		// Index into the x, y pairs of offsets. Direction 2 reads offsets[4] and offsets[5], which
		// are 8 and 3.
		int idx = direction << 1;
		painter.setColor(0);
		// A black fill inset by one pixel sits under the coloured border.
		painter.fillRect(position.x + 1, position.y + 1, 9, 9);
		painter.setColor(color);
		painter.drawRect(position.x, position.y, 10, 10);

		int cx = position.x + offsets[idx];
		int cy = position.y + offsets[idx + 1];
		painter.graphics.fillArc(cx, cy, 5, 5, 0, 360);

		if (RouteLoader.passAiming && kind != 5) {

			// shapes is indexed directly by direction, so direction must be 0-3.
			int[][] tri = shapes[direction];
			int ox = position.x + tri[0][0];
			int oy = position.y + tri[0][1];
			int ax = position.x + tri[1][0];
			int ay = position.y + tri[1][1];
			int bx = position.x + tri[2][0];
			int by = position.y + tri[2][1];
			painter.graphics.fillTriangle(ox, oy, ax, ay, bx, by);
		}

	if (kind == 5) {

		painter.drawLine(position.x + 5, position.y + 2, position.x + 5,
				position.y + 6);
		// Equal endpoints draw a single dot below the line above.
		painter.drawLine(position.x + 5, position.y + 8, position.x + 5,
				position.y + 8);
	}
	}
}
