/*
 * Growable character buffer for display text: chars holds the text and length counts the used
 * prefix, so other code reads chars[0..length) directly, and every append calls ensure to grow the
 * array before writing.
 */
package unnamed;

/**
 * 可变字符序列
 * 用于显示文字，容量不足时自动扩展
 */
public final class Sequence {

	char[] chars;
	int    length;

	public Sequence(int capacity) {

		chars = new char[capacity];
	}

	// 保证容量
	private void ensure(int need) {

		if (need > chars.length) {

			// Doubles the capacity but never goes below need, so one long append reallocates only
			// once.
			int cap = chars.length << 1;
			if (cap < need)
				cap = need;
			char[] buf = new char[cap];
			System.arraycopy(chars, 0, buf, 0, length);
			chars = buf;
		}
	}

	final void setLength(int n) {

		length = n;
	}

	final int length() {

		return length;
	}

	final char charAt(int i) {

		return chars[i];
	}

	final void append(char c) {

		ensure(length + 1);
		chars[length++] = c;
	}

	// 追加十进制数字，负数带 '-'
	final void append(int v) {

		// Digits are made from the non-positive value, so Integer.MIN_VALUE never needs negating
		// and each remainder is 0 or below; e.g. 42 becomes -42, which writes '2' and then '4'.
		if (v < 0)
			append('-');
		else
			v = -v;

		int start = length;
		do {
			append((char) ('0' - v % 10));
			v /= 10;
		} while (v != 0);

		// 数字是倒序写入的，翻转
		for (int i = start, j = length - 1; i < j; i++, j--) {

			char c = chars[i];
			chars[i] = chars[j];
			chars[j] = c;
		}
	}

	final void append(String s) {

		int n = s.length();
		ensure(length + n);
		s.getChars(0, n, chars, length);
		length += n;
	}

	final void append(Sequence s) {

		ensure(length + s.length);
		System.arraycopy(s.chars, 0, chars, length, s.length);
		length += s.length;
	}

	// 返回内容相同的新副本
	final Sequence copy() {

		Sequence copy = new Sequence(length);
		copy.append(this);
		return copy;
	}
}
