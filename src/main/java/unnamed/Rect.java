package unnamed;

/**
 * 矩形
 * 注意：y 为左边（水平），x 为上边（垂直）；width 为水平宽度，height 为垂直高度
 */
public final class Rect {

	int x;
	int y;
	int width;
	int height;

	// 设置矩形：(左, 上, 宽, 高)
	final void set(int left, int top, int w, int h) {

		y      = left;
		x      = top;
		width  = w;
		height = h;
	}

	// 仅移动位置：(左, 上)，大小不变（标志无作用）
	final void setPosition(int left, int top, boolean flag) {

		y = left;
		x = top;
	}

	// 复制另一个矩形
	final void setFrom(Rect src) {

		x      = src.x;
		y      = src.y;
		width  = src.width;
		height = src.height;
	}

	// 两矩形是否相交
	final boolean intersects(Rect o) {

		// Strict comparisons: rectangles that only touch edges, or one with zero width, never
		// intersect.
		return y < o.y + o.width && o.y < y + width
				&& x < o.x + o.height && o.x < x + height;
	}
}
