/*
 * Two static services. The text pages of /hdr: parseCount keeps every page of the file (byte page
 * count; per page a byte story count; per story an unsigned short line count and that many UTF
 * strings) and selects page 0, getText numbers the selected page's lines across its stories, and
 * createText reads story 0 of any page. And the renderer NativeBridge falls back to without a
 * BitmapFont: an lcdui Font (the default one unless a Font was set) drawn in white, spaces
 * advancing by the spacing value, wrapping with the same offset table as BitmapFont.layoutLines.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DefaultRenderer
{
	// ================= FIELDS =================
	/** pages[page][story][line] */
	private static String[][][] pages = new String[0][][];
	private static int page;
	private static Font font;
	private static Graphics graphics;
	private static int spacing = 5;
	private static MIDlet midlet;

	// ================= TEXT PAGES =================

	public static final int parseCount(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		String[][][] read = new String[in.readUnsignedByte()][][];
		for (int p = 0; p < read.length; p++) {
			read[p] = new String[in.readUnsignedByte()][];
			for (int s = 0; s < read[p].length; s++) {
				read[p][s] = new String[in.readUnsignedShort()];
				for (int l = 0; l < read[p][s].length; l++) {
					read[p][s][l] = in.readUTF();
				}
			}
		}
		in.close();
		pages = read;
		page = 0;
		return read.length;
	}

	public static final void loadPage(int p) {
		if (p >= 0 && p < pages.length) {
			page = p;
		}
	}

	public static final int lineCount(int story) {
		if (page >= pages.length || story < 0 || story >= pages[page].length) {
			return 0;
		}
		return pages[page][story].length;
	}

	/** Line i of the current page, counted across its stories; a missing line gives empty text. */
	public static final TextString getText(int i, TextString reuse) {
		String s = "";
		if (page < pages.length && i >= 0) {
			String[][] stories = pages[page];
			for (int st = 0; st < stories.length; st++) {
				if (i < stories[st].length) {
					s = stories[st][i];
					break;
				}
				i -= stories[st].length;
			}
		}
		return fill(s, reuse);
	}

	/** Line of story 0 of page p (the language name and prompt), whatever page is selected. */
	public static final TextString createText(int p, int line, TextString reuse) {
		String s = "";
		if (p >= 0 && p < pages.length && pages[p].length > 0 && line >= 0 && line < pages[p][0].length) {
			s = pages[p][0][line];
		}
		return fill(s, reuse);
	}

	private static TextString fill(String s, TextString reuse) {
		if (reuse == null) {
			return new TextString(s);
		}
		reuse.length = 0;
		return reuse.append(s);
	}

	// ================= RENDERER =================

	/** Anything but a Font (null included) selects the default system font. */
	public static final void setRenderer(Object r) { font = (r instanceof Font) ? (Font)r : null; }
	public static final Object getRenderer() { return font; }
	private static Font font() { return (font != null) ? font : Font.getDefaultFont(); }
	/** Width of a space, as BitmapFont.spaceWidth. */
	public static final void setSpacing(int sp) { spacing = sp; }
	public static final int getLineHeight() { return font().getHeight(); }
	public static final void setGraphics(Graphics g) { graphics = g; }
	public static final void initMidlet(MIDlet m) { midlet = m; }

	/**
	 * Measures s from..to-1 and, with draw set, draws it with its top left at x, y. Runs between
	 * spaces go through the font; each space advances by spacing.
	 */
	private static int run(String s, int from, int to, int x, int y, boolean draw) {
		Font f = font();
		if (draw) {
			graphics.setFont(f);
			graphics.setColor(0xFFFFFF);
		}
		int w = 0;
		while (from < to) {
			int end = from;
			while (end < to && s.charAt(end) != ' ') {
				end++;
			}
			if (end > from) {
				if (draw) {
					graphics.drawSubstring(s, from, end - from, x + w, y, Graphics.TOP | Graphics.LEFT);
				}
				w += f.substringWidth(s, from, end - from);
			}
			if (end < to) {
				w += spacing;
			}
			from = end + 1;
		}
		return w;
	}

	public static final int measureText(TextString t) {
		String s = t.toString();
		return run(s, 0, s.length(), 0, 0, false);
	}

	/**
	 * Anchors as BitmapFont.drawAligned: HCENTER or RIGHT shift x, VCENTER or BOTTOM shift y by
	 * half or all of the line height; the text is then drawn from its top left.
	 */
	public static final void drawText(TextString t, int x, int y, int anchor) {
		if (graphics == null || t == null) {
			return;
		}
		String s = t.toString();
		int w = run(s, 0, s.length(), 0, 0, false);
		int h = getLineHeight();
		x -= ((anchor & Graphics.HCENTER) != 0) ? w >> 1 : ((anchor & Graphics.RIGHT) != 0) ? w : 0;
		y -= ((anchor & Graphics.VCENTER) != 0) ? h >> 1 : ((anchor & Graphics.BOTTOM) != 0) ? h : 0;
		run(s, 0, s.length(), x, y, true);
	}

	/**
	 * The table of BitmapFont.layoutLines (line count, line starts, total length, newline char),
	 * broken as BitmapFont.splitLines does: just after each newline character, or one character
	 * before a line grows wider than width; the last character is never measured. Null for empty
	 * text. At most out.length entries are also copied into out.
	 */
	public static final short[] layoutGlyphs(TextString t, short[] out, int width, short newline) {
		String s = t.toString();
		int n = s.length();
		if (n == 0) {
			return null;
		}
		short[] starts = new short[n + 1];
		int count = 0;
		int start = 0;
		int i = 0;
		while (++i < n) {
			if (s.charAt(i - 1) == (char)newline) {
				starts[count++] = (short)start;
				start = i;
			} else if (i - 1 > start && run(s, start, i, 0, 0, false) > width) {
				// a single character wider than width stays on its own line instead of looping
				starts[count++] = (short)start;
				start = --i;
			}
		}
		starts[count++] = (short)start;
		short[] table = new short[count + 3];
		table[0] = (short)count;
		System.arraycopy(starts, 0, table, 1, count);
		table[count + 1] = (short)n;
		table[count + 2] = newline;
		if (out != null) {
			System.arraycopy(table, 0, out, 0, (table.length > out.length) ? out.length : table.length);
		}
		return table;
	}

	/**
	 * As BitmapFont.drawLines: draws lines start..start+count-1 of a layoutGlyphs table (start 1
	 * is the first line) one line height apart, without their newline characters. VCENTER and
	 * BOTTOM place the whole block; the horizontal anchor applies to each line.
	 */
	public static final void drawGlyphs(TextString t, short[] ranges, int start, int count, int x, int y, int align) {
		if (graphics == null || t == null || ranges == null) {
			return;
		}
		String s = t.toString();
		char nl = (char)ranges[ranges[0] + 2];
		int lh = getLineHeight();
		if ((align & Graphics.VCENTER) != 0) {
			y -= (count * lh) >> 1;
		} else if ((align & Graphics.BOTTOM) != 0) {
			y -= count * lh;
		}
		align = (align & ~(Graphics.VCENTER | Graphics.BOTTOM)) | Graphics.TOP;
		for (int i = 0; i < count; i++, y += lh) {
			int from = ranges[start + i];
			int to = ranges[start + i + 1];
			while (from < to && s.charAt(from) == nl) {
				from++;
			}
			while (to > from && s.charAt(to - 1) == nl) {
				to--;
			}
			if (to > from) {
				drawText(new TextString(s.substring(from, to)), x, y, align);
			}
		}
	}
}
