package unnamed;

/**
 * 球员名单与 HUD 计时器
 * 静态部分：两队球员能力表与位置分组表（由数据加载填写）
 * 实例部分：Renderer 每帧推进的 HUD 相位计时器
 */
public final class Roster {

	// 两队球员能力 [队伍][名单位置]，[31] 存全队的踢球加成
	static Profile[][] players = new Profile[2][32];

	// 位置类型：0 QB，1 HB，2 FB，3 WR，4 TE，5 C，6 G，7 T，8 DE，9 DT，10 LB，11 CB，12 S，13 K
	// 位置类型 -> 位置分组（0-7 进攻，8-15 防守，5 = 中锋，16 = 踢球手）
	static byte[] positionGroups = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 16 };

	// 名单位置 -> 位置类型：0-7 四分卫、跑卫与接球手，8-15 进攻线（10 = 中锋），16-30 防守，31 踢球手
	private static final byte[] slotTypes = {
			0, 3, 1, 2, 3, 3, 4, 4,
			7, 6, 5, 6, 7, 6, 7, 6,
			8, 9, 9, 8, 9, 8, 10, 10, 10, 10, 11, 11, 12, 12, 11,
			13
	};

	// 各位置类型的评分（0-7）：primaryRate, speedIndex, tier, strength, tertiaryRate,
	// radiusIndex, extraRate, threatRange；然后 kickAccuracy（0-12）与 bonus
	private static final byte[][] ratings = {
			{ 5, 3, 4, 1, 5, 5, 2, 2, 4, 0 },	// QB：传球、射程、假动作
			{ 1, 6, 5, 3, 3, 1, 4, 3, 4, 0 },	// HB
			{ 1, 4, 4, 5, 2, 1, 3, 2, 4, 0 },	// FB
			{ 1, 7, 4, 2, 3, 1, 6, 2, 4, 0 },	// WR
			{ 1, 4, 4, 5, 2, 1, 5, 2, 4, 0 },	// TE
			{ 0, 1, 2, 5, 1, 0, 1, 1, 4, 0 },	// C
			{ 0, 1, 2, 6, 1, 0, 1, 1, 4, 0 },	// G
			{ 0, 2, 2, 5, 1, 0, 1, 1, 4, 0 },	// T
			{ 5, 4, 2, 5, 2, 2, 3, 5, 4, 0 },	// DE：擒抱、力量、冲传
			{ 5, 2, 2, 6, 1, 1, 3, 3, 4, 0 },	// DT
			{ 6, 5, 3, 4, 4, 4, 4, 4, 4, 0 },	// LB
			{ 3, 7, 3, 2, 6, 5, 5, 3, 4, 0 },	// CB：人盯人、区域
			{ 5, 6, 3, 3, 5, 6, 5, 5, 4, 0 },	// S
			{ 0, 2, 1, 0, 0, 0, 0, 0, 9, 10 }	// K：横向精度、射程 40+10 码
	};

	static {

		// Both teams get the same default ratings, each slot its own Profile, so changing one
		// player's ratings leaves the others alone.
		for (int t = 0; t < 2; t++) {

			for (int i = 0; i < 32; i++) {

				// The slot's position type picks its rating row, so the 14 ratings rows must match
				// the 14 type values used in slotTypes.
				byte[] r = ratings[slotTypes[i]];
				Profile p = new Profile();
				p.positionType = slotTypes[i];
				p.primaryRate  = r[0];
				p.speedIndex   = r[1];
				p.tier         = r[2];
				p.strength     = r[3];
				p.tertiaryRate = r[4];
				p.radiusIndex  = r[5];
				p.extraRate    = r[6];
				p.threatRange  = r[7];
				p.kickAccuracy = r[8];
				p.bonus        = r[9];
				players[t][i] = p;
			}
		}
	}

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
