package unnamed;

/**
 * 比赛状态
 * 球权、争球线、首攻标记、节数、时钟、比分、暂停次数、开球方与比赛标志
 */
public final class Config {

	// 本次开球/发球时列为进攻方的一队（-1 = 未定），进攻方朝 -z 推进
	static int possession = -1;

	// 争球线（z）
	static int line = 0;

	// 首攻标记线（z）
	static int marker = 0;

	// 球的横向位置（x），限制在 ±640
	static int hashOffset = 0;

	// 当前档数（从 0 起）
	static int down = 0;

	// 当前节数（从 0 起，4 及以上为加时）
	static int quarter = 0;

	// 比赛时钟（毫秒）
	static int clock = 180000;

	// 两队比分
	static int[] scores = new int[2];

	// 剩余暂停次数
	static int timeouts = 3;

	// 比赛类型：0 无，1 开球，2 附加分，3 普通进攻
	static int playType = 0;

	// 开场开球的一队（-1 = 尚未决定）
	static int firstTeam = -1;

	// 每节分钟数（选项）
	static int quarterMinutes = 3;

	// 主队、客队（队伍 0 为主队，由玩家操控；记分牌上只放得下三个字母）
	static Side home = new Side("YOU");
	static Side away = new Side("CPU");

	// 比赛标志位（65536 = 有可继续的比赛）
	private static int flags = 0;

	// 是否设置了 mask 中的标志
	static boolean hasFlag(int mask) {

		// True if any bit of mask is set, not all of them.
		return (flags & mask) != 0;
	}

	// 设置或清除 mask 中的标志
	static void setFlag(int mask, boolean on) {

		// Clearing uses ~mask, so other flags keep their value.
		if (on)
			flags |= mask;
		else
			flags &= ~mask;
	}
}
