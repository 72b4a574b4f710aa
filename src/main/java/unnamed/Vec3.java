package unnamed;

/**
 * 三维整数向量
 * x 为横向，y 为高度，z 为纵深（世界坐标）
 */
public final class Vec3 {

	/**
	 * Plain mutable fields. Sound.scratch is a static instance, so a value put there holds only
	 * until its next user overwrites it.
	 */
	int x;
	int y;
	int z;
}
