package unnamed;

/**
 * 球员名单与 HUD 计时器
 * 静态部分：两队球员能力表与位置分组表（由数据加载填写）
 * 实例部分：Renderer 每帧推进的 HUD 相位计时器
 */
public final class Roster {

	// 两队球员能力 [队伍][名单位置]，[31] 存全队的踢球加成
	static Profile[][] players = new Profile[2][32];

	// 位置类型 -> 位置分组（5 = 中锋）
	static byte[] positionGroups;

	// 起始相位、当前相位、是否计时
	private int start;
	int phase;
	boolean enabled;

	public Roster(int start) {

		this.start = start;
		phase = start;
	}

	// 回到起始相位
	final void reset() {

		phase = start;
	}

	// 每帧推进一格，8 帧一周
	final void update() {

		if (enabled)
			phase = phase + 1 & 7;
	}
}
