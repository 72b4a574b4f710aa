/*
 * Stores one playback entry: a copy of the source Sequence together with its frames and playback
 * parameters.
 */
package unnamed;

/**
 * 片段数据
 * 保存来源序列、帧数组及若干参数
 */
public final class Segment {

	int priority = 0;
		
	Sequence name;
	int startX;
	int playFlags;
	int count;
	int speed;
	int delay;
	
	// 该片段的帧数组（固定容量 11）
	Frame frames[];

	public Segment(Sequence source, int frameIndex, int playFlags, Frame[] framesArr, int numFrames, int speedValue, int pauseLocation, int priorityValue) {

		name = source.copy();
		startX = frameIndex;
		this.playFlags = playFlags;

		frames = new Frame[11];
		// framesArr may hold at most 11 entries; a longer array makes arraycopy throw.
		System.arraycopy(framesArr, 0, frames, 0, framesArr.length);
		count = numFrames;
		speed = speedValue;
		delay = pauseLocation;
		priority = priorityValue;
	}
}
