/*
 * Integer helpers for the 128 x 160 view: a bitwise square root, squared distance, snapping a
 * vector to eight compass directions or four screen directions, and the step counter that lets
 * loading run one step per frame.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 几何工具
 * 整数数学、八方向表、视图与计量条常量，以及分步加载的协议
 * 屏幕 128x160，1 像素 = 32 世界单位
 */
public final class Geometry {

	// 八方向单位向量（×256）：0 = -z（屏幕上方），顺时针，2 = +x，4 = +z，6 = -x
	static final int[] dirX = { 0, 181, 256, 181, 0, -181, -256, -181 };
	static final int[] dirZ = { -256, -181, 0, 181, 256, 181, 0, -181 };

	// 视图在世界单位中的宽高
	static final int viewWidth  = 128 << 5;
	static final int viewHeight = 160 << 5;

	// 屏幕标记中心点的上限（下限为 9）
	static final int maxMarkerX = 128 - 9;
	static final int maxMarkerY = 160 - StatusBar.height - 8;   // 标记框（中心下 7 像素）不进底部的软键栏

	// 计量条：从 x=31 开始，两侧各留 31 像素；位于底部软键栏
	static final int meterWidth     = 128 - 62;
	static final int meterClipY     = 160;
	static final int meterClipWidth = 128;
	static final int meterY         = 160 + 4;

	// 记分栏字体
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// 整数平方根，n <= 0 时返回 0
	static int isqrt(int n) {

		if (n <= 0)
			return 0;

		int root = 0;
		// bit starts at the largest power of four not above n, and each pass settles one bit of
		// the root. For n = 10, bit takes 4 and then 1, and root ends at 3.
		int bit = 1 << 30;
		while (bit > n)
			bit >>= 2;

		while (bit != 0) {

			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	static int distanceSq(int x1, int z1, int x2, int z2) {

		int dx = x2 - x1;
		int dz = z2 - z1;
		return dx * dx + dz * dz;
	}

	// 最接近的八方向下标（与 dirX/dirZ 相同顺序），标志无作用
	static int angleOf(int dx, int dz, boolean flag) {

		int ax = dx < 0 ? -dx : dx;
		int az = dz < 0 ? -dz : dz;

		// tan(22.5°) * 256 ≈ 106
		if (ax * 256 <= az * 106)
			return dz <= 0 ? 0 : 4;
		// Compares the ratio of the axes against tan 22.5°. For dx 100, dz -30: 7680 <= 10600, so
		// the result is direction 2.
		if (az * 256 <= ax * 106)
			return dx > 0 ? 2 : 6;
		if (dx > 0)
			return dz < 0 ? 1 : 3;
		return dz < 0 ? 7 : 5;
	}

	// 屏幕四方向：0 上，1 左，2 右，3 下（按主轴），标志无作用
	static int direction(int dx, int dy, boolean flag) {

		int ax = dx < 0 ? -dx : dx;
		int ay = dy < 0 ? -dy : dy;

		if (ax > ay)
			return dx < 0 ? 1 : 2;
		return dy < 0 ? 0 : 3;
	}

	// 是否为有效的单位下标（0..21）
	static boolean isValidIndex(int i) {

		return i >= 0 && i < 22;
	}

	// 加载协议：当前步骤是否轮到执行
	static boolean loadStepPending() {

		// The cursor advances on every call, so with loadDone 2 only the third call in a frame
		// returns true.
		return !Engine.loadError && Engine.loadCursor++ == Engine.loadDone;
	}

	static void onLoadError() {

		Engine.loadError = true;
	}

	static void setState(int s) {

		Engine.state = s;
	}
}
