package unnamed;

/**
 * 二维整数点
 * 屏幕上 x 为水平、y 为垂直；世界中存放 (x, z)；也用来存放一对下标
 */
public final class Point {

	int x;
	int y;

	// 设置坐标（标志无作用）
	final void set(int x, int y, boolean flag) {

		this.x = x;
		this.y = y;
	}

	// 加上另一个点（标志无作用）
	final void add(Point other, boolean flag) {

		x += other.x;
		y += other.y;
	}

	// 复制另一个点（标志无作用）
	final void setFrom(Point other, boolean flag) {

		x = other.x;
		y = other.y;
	}

	// 点积（不移位）
	final int dot(Point other) {

		// Not shifted: two ×256 vectors give ×65536. Example: (256, 0)·(181, 181) = 46336.
		return x * other.x + y * other.y;
	}
}
