package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 文字、图片与临时对象
 * （不播放声音）文字取自字符串表资源 TEXTS
 */
public final class Sound {

	// 字符串表资源：u16 条数，然后每条一个 readUTF 字符串（u16 长度 + UTF-8），下标 = 文字编号
	static final int TEXTS = 0;

	// 队名与码数之间的分隔
	static final String separator = " ";

	// 绘制时拼文字用的缓冲
	static Sequence textBuffer = new Sequence(128);
	// 临时向量
	static Vec3 scratch = new Vec3();
	// 临时的一对下标（x, y）
	static Point scratchPair = new Point();

	private static Sequence[] texts = null;

	// 文字编号 id 的内容（共用对象，调用者不修改）
	static Sequence getText(int id) {

		if (texts == null) {

			try {
				DataInputStream in = Assets.open(TEXTS);
				// The first u16 gives the table size; every entry is read before the table is
				// kept.
				Sequence[] table = new Sequence[in.readUnsignedShort()];
				for (int i = 0; i < table.length; i++) {

					String s = in.readUTF();
					table[i] = new Sequence(s.length());
					table[i].append(s);
				}
				in.close();
				// texts is set only once the whole table has been read, so a failed read leaves it
				// null and the next call tries again.
				texts = table;

			} catch (IOException e) {
				throw new RuntimeException("texts");
			}
		}
		return texts[id];
	}

	// 在 seq 后追加文字 id
	static void appendText(int id, Sequence seq) {

		seq.append(getText(id));
	}

	// 把 seq 设为文字 id
	static void formatText(int id, Sequence seq) {

		seq.setLength(0);
		appendText(id, seq);
	}

	// 把资源 id 的全部字节复制到 buf 的 off 处
	static void readBytes(int id, byte[] buf, int off) {

		byte[] data = Assets.load(id);
		System.arraycopy(data, 0, buf, off, data.length);
	}

	// PNG 资源 id 的图片
	static Image loadImage(int id) {

		byte[] data = Assets.load(id);
		return Image.createImage(data, 0, data.length);
	}

	// 换调色板的 PNG：PLTE 数据（16 色 × RGB = 48 字节）换成 pal[off..off+47]，并重算 CRC
	static Image loadSheet(int id, byte[] pal, int off) {

		byte[] data = Assets.load(id);

		// 跳过 8 字节签名，逐块查找 PLTE
		int pos = 8;
		// Stops when fewer than 8 bytes remain for a chunk header. If no PLTE is found, the image
		// is decoded with its own colours.
		while (pos + 8 <= data.length) {

			int len = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
					| (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;

			if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {

				// Only the first 48 bytes of the chunk data are replaced; a longer PLTE keeps its
				// tail, and the CRC below covers all of it.
				System.arraycopy(pal, off, data, pos + 8, 48);

				// CRC-32 覆盖块类型与数据
				int crc = -1;
				// PNG's CRC runs over the 4 type bytes and the len data bytes, from pos + 4 to pos
				// + 8 + len. A stale CRC can make the decoder reject the image.
				for (int i = pos + 4; i < pos + 8 + len; i++) {

					crc ^= data[i] & 0xff;
					for (int k = 0; k < 8; k++)
						crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
				}
				crc = ~crc;

				// The stored CRC follows the data, big-endian like the length field.
				int at = pos + 8 + len;
				data[at]     = (byte) (crc >>> 24);
				data[at + 1] = (byte) (crc >>> 16);
				data[at + 2] = (byte) (crc >>> 8);
				data[at + 3] = (byte) crc;
				break;
			}
			// A chunk is 4 length bytes, 4 type bytes, len data bytes and 4 CRC bytes, hence 12 +
			// len.
			pos += 12 + len;
		}
		return Image.createImage(data, 0, data.length);
	}

	// 图片的一块区域
	static Image subImage(Image img, int x, int y, int w, int h) {

		return Image.createImage(img, x, y, w, h, Sprite.TRANS_NONE);
	}
}
