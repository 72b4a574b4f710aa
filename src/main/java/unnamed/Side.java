package unnamed;

/**
 * 队伍描述
 * 记分牌上显示的队名
 */
public final class Side {

	// 队名
	Sequence name;

	public Side() {

		name = new Sequence(16);
	}
}
