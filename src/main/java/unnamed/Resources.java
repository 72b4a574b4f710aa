package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 球员精灵表
 * 18 个帧组，每组一张 16 色 PNG，按队伍换调色板
 */
public final class Resources {

	// 两队的调色板资源：队伍 0 在字节 0，队伍 1 在字节 48（各 16 色 × RGB）
	static final int PALETTES = 26;

	// 每个帧组的图片资源 id，-1 = 该组不存在（资源 37 中也没有它的记录）
	static int[] sheetSlots = {
		40, 41, 42, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	/**
	 * One cached image per frame group and team, built on first use; group runs 0-17 and side is 0
	 * or 1.
	 */
	private static Image[][] sheets = new Image[18][2];
	private static byte[] palettes = null;

	// 帧组 group 在队伍 side 颜色下的精灵表（缓存）
	static Image loadSheet(int group, int side) {

		if (sheets[group][side] == null) {

			// The palette resource is read once, on the first sheet requested, and shared by every
			// later sheet of either team.
			if (palettes == null)
				palettes = Assets.load(PALETTES);
			sheets[group][side] = Sound.loadSheet(sheetSlots[group], palettes, side * 48);
		}
		return sheets[group][side];
	}
}
