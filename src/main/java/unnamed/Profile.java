package unnamed;

/**
 * 球员能力数据（Roster.players[队][位置]）
 * 各项评分均为字节
 */
public final class Profile {

	// 位置类型，Roster.positionGroups 的下标
	byte positionType;
	// 主评分：传球质量 / 擒抱
	byte primaryRate;
	// Unit.speeds 的下标
	byte speedIndex;
	// 持球稳定（掉球、假动作）
	byte tier;
	// 阻挡 / 力量
	byte strength;
	// 假动作、人盯人防守
	byte tertiaryRate;
	// Unit.radii 的下标：传球距离、区域防守
	byte radiusIndex;
	// 接球
	byte extraRate;
	// 提示用
	byte threatRange;
	// 踢球横向精度
	byte kickAccuracy;
	// 踢球力量：射程 40+bonus
	byte bonus;
}
