package unnamed;

/**
 * 输入与屏幕布局配置
 * 屏幕底部留给软键栏，其余为游戏区域
 */
public final class InputConfig {

	// 把整屏矩形缩为游戏区域：去掉底部软键栏（Rect 的 x 为上边）
	final void apply(Rect r) {

		// Only the height shrinks; top, left and width stay the same.
		r.height -= StatusBar.height;
	}
}
