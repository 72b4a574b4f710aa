/*
 * Stops and frees the Player for an id, then records that nothing is playing; the constructor
 * checks the supported content types for WAV.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音效播放器
 * 继承自 PlayerBase，检测 WAV 音频格式支持并管理单个音效播放
 */
public final class SoundPlayer extends PlayerBase {

	SoundPlayer() {

		String[] types = Manager.getSupportedContentTypes(null);

		// 遍历支持的 Content Type 寻找 wav 支持
		for (int i = 0; i < types.length; ++i) {

			if (!types[i].equals("audio/x-wav"))
				continue;

			return;
		}
	}

	protected final void stopPlayer(int id) {

		if (playingId == -1)
			return;

		Player player;
		if ((player = (Player) getPlayer(id)) == null)
			return;
		
		try {
			// State is checked again after stop, so a player that was just stopped also gets
			// deallocated.
			if (player.getState() == Player.STARTED)
				player.stop();
			if (player.getState() == Player.PREFETCHED)
				player.deallocate();
		} catch (Exception exception) {
			// On failure, playingId keeps its value.
			return;
		}

		playingId = -1;
	}
}
