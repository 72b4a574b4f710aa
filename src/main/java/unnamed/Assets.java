/*
 * Loads resources named by number from the jar root fully into memory. open wraps a fresh
 * in-memory copy in a DataInputStream, size reads the whole resource just to count it, and
 * readText turns unsigned bytes from such a stream into characters.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 资源读取
 * 资源 id 对应 jar 根目录下名为该数字的文件：id 14 -> "/14"
 * 所有多字节数据为大端（DataInputStream）
 */
public final class Assets {

	// 读入资源 id 的全部字节；读不到时抛出 RuntimeException（加载阶段由 onLoadError 接住）
	static byte[] load(int id) {

		// getResourceAsStream gives null when no resource has this number, and that is turned into
		// a RuntimeException.
		InputStream in = Assets.class.getResourceAsStream("/" + id);
		if (in == null)
			throw new RuntimeException("resource " + id);

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			while ((n = in.read(buf, 0, buf.length)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();

		} catch (IOException e) {
			throw new RuntimeException("resource " + id);
		}
	}

	// 整个资源的数据流（可 reset() 回到开头）
	static DataInputStream open(int id) {

		return new DataInputStream(new ByteArrayInputStream(load(id)));
	}

	// 资源的字节长度
	static int size(int id) {

		return load(id).length;
	}

	// 读 len 个字节作为字符，替换 seq 的内容
	static void readText(DataInputStream in, Sequence seq, int len) throws IOException {

		// Clearing first makes the sequence hold exactly len characters, whatever it held before.
		seq.setLength(0);
		for (int i = 0; i < len; i++)
			seq.append((char) in.readUnsignedByte());
	}
}
