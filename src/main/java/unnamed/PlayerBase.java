package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音效播放器基类（MMAPI）
 * 按音效 id 缓存 Player，资源为 WAV
 */
public abstract class PlayerBase {

	private static PlayerBase current = null;

	// 正在播放的音效 id，-1 = 无
	int playingId = -1;

	// 音效 id -> Player
	private Hashtable players = new Hashtable();

	// 音效 id 的 Player（首次用到时从资源创建），创建失败返回 null
	Object getPlayer(int id) {

		// Hashtable needs object keys, so the int is boxed.
		Integer key = new Integer(id);
		Object player = players.get(key);

		if (player == null) {

			try {
				// The whole WAV is loaded into memory. On any failure nothing is cached, so the
				// next call tries again.
				player = Manager.createPlayer(Assets.open(id), "audio/x-wav");
				players.put(key, player);

			} catch (Exception e) {
				return null;
			}
		}
		return player;
	}

	// 停止音效 id 并释放其资源
	protected abstract void stopPlayer(int id);

	// 停止当前音效并关闭所有 Player
	void releaseAll() {

		stopPlayer(playingId);

		for (Enumeration e = players.elements(); e.hasMoreElements();)
			((Player) e.nextElement()).close();
		// Closed players cannot be reused, so the cache is emptied.
		players.clear();
	}

	// 唯一的播放器
	static PlayerBase current() {

		// Created lazily, with no synchronization.
		if (current == null)
			current = new SoundPlayer();
		return current;
	}
}
