package unnamed;

/**
 * 比赛计时
 * 暂停标志、逐帧计数与 HUD 提示框的显示标志
 */
public final class Ticker {

	// 比赛内暂停
	static boolean paused = false;

	// 比赛更新的累计帧数（每次比赛更新 +1）
	static int ticks = 0;

	// HUD 消息框、横幅是否显示
	static boolean messageVisible = false;
	static boolean bannerVisible = false;

	// 离开定点移动（阶段 10）时释放该单位的占用
	static void releaseReservation(int id) {

		// An id that fails Geometry.isValidIndex is ignored, so a caller may pass one that names
		// no unit.
		if (Geometry.isValidIndex(id))
			RouteLoader.units[id].navigator.reserved = false;
	}
}
