/*
 * Wraps the given team name in a Sequence that starts with room for 16 characters.
 */
package unnamed;

/**
 * 队伍描述
 * 记分牌上显示的队名
 */
public final class Side {

	// 队名
	Sequence name;

	public Side(String n) {

		name = new Sequence(16);
		name.append(n);
	}
}
