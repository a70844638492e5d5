/*
 * Mutable text held in a growing char buffer. append changes the text in place and returns it, so
 * calls chain; substring returns a new TextString, so a template can be cut without changing it.
 * length is the number of characters in use and may be read directly.
 */
package unnamed;

public final class TextString
{
	// ================= FIELDS =================
	public int length;
	private char[] chars;

	public TextString(String s) {
		length = s.length();
		chars = new char[length];
		s.getChars(0, length, chars, 0);
	}

	/**
	 * Reserves capacity characters; the first length of them are '\0' until overwritten.
	 */
	public TextString(int capacity, int length) {
		chars = new char[(capacity > length) ? capacity : length];
		this.length = length;
	}

	private void ensure(int needed) {
		if (needed > chars.length) {
			char[] grown = new char[(needed > chars.length * 2) ? needed : chars.length * 2];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
	}

	/**
	 * A null argument appends nothing.
	 */
	public final TextString append(String s) {
		if (s != null) {
			int n = s.length();
			ensure(length + n);
			s.getChars(0, n, chars, length);
			length += n;
		}
		return this;
	}

	/**
	 * A null argument appends nothing; appending a TextString to itself doubles it.
	 */
	public final TextString append(TextString t) {
		if (t != null) {
			int n = t.length;
			ensure(length + n);
			System.arraycopy(t.chars, 0, chars, length, n);
			length += n;
		}
		return this;
	}

	/**
	 * Characters begin to end - 1 as a new TextString. Both bounds are clamped to 0..length (and
	 * begin to end), so a range running past the end is cut short instead of throwing.
	 */
	public final TextString substring(int begin, int end) {
		end = (end > length) ? length : end;
		begin = (begin < 0) ? 0 : (begin > end) ? end : begin;
		TextString t = new TextString(end - begin, end - begin);
		System.arraycopy(chars, begin, t.chars, 0, end - begin);
		return t;
	}

	/**
	 * Position of the first occurrence of t at or after from, or -1.
	 */
	public final int indexOf(TextString t, int from) {
		if (from < 0) {
			from = 0;
		}
		for (int i = from; i + t.length <= length; i++) {
			int j = 0;
			while (j < t.length && chars[i + j] == t.chars[j]) {
				j++;
			}
			if (j == t.length) {
				return i;
			}
		}
		return -1;
	}

	public final String toString() {
		return new String(chars, 0, length);
	}
}
