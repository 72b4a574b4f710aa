package unnamed;

/**
 * 战术中一名球员的站位数据
 * 阵型偏移（×64 世界单位）、名单位置、路线编号及标志位
 */
public final class Frame {

	// 横向偏移
	short x;
	// 纵向偏移
	short z;
	// Roster.players[队][] 的下标
	byte rosterSlot;
	// 路线/任务编号（交给 Unit.resetAll）
	byte route;
	// 复制到 Unit.flags 的标志位
	int flags;

	/**
	 * x and z are in steps of 64 world units: x = 3 means 192 units.
	 */
	public Frame(short x, short z, byte rosterSlot, byte route, int flags) {

		this.x = x;
		this.z = z;
		this.rosterSlot = rosterSlot;
		this.route = route;
		this.flags = flags;
	}
}
