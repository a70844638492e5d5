/*
 * Loads a bitmap font from a binary stream and draws, measures and wraps strings with it on an
 * MIDP Graphics. Format 0 glyphs are rectangles cut from the atlas image through a per-glyph clip.
 * Format 1 glyphs are lists of one-pixel-thick horizontal or vertical runs filled in one color,
 * with an optional shadow outline. load must succeed first: it fills chars, advances and glyphRuns
 * and sets loaded, which every draw call checks. splitLines and layoutLines break text into lines
 * by measured width, and drawLines renders a window of that layout using the offset table
 * layoutLines returns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public int lineGap;
    /**
     * Characters covered by the font, in file order; indexOf binary-searches this array, so it
     * must be sorted ascending and hold at least one entry.
     */
    public char[] chars;
    /**
     * Advance in pixels for a space, and the unit stringWidth uses for characters the font lacks.
     */
    public int spaceWidth = 5;

    public int color;
    public int format;
    /**
     * -1 turns the shadow pass off; any other color is filled as a one-pixel outline under every
     * format 1 run and widens each glyph advance by 2.
     */
    private int shadowColor = -1;
    /**
     * Format 0 stores three shorts per glyph (atlas x, atlas y, width); format 1 stores one cell
     * width per glyph.
     */
    public short[] advances;
    public Image atlas;
    public int glyphCount;
    public int lineHeight;

    public boolean loaded;
    public int letterSpacing;
    public char newline = '\n';
    /**
     * Format 1 only: per glyph, pairs of (start offset, run byte) as decoded in draw.
     */
    public short[][] glyphRuns;

    public final void load(InputStream in) {
        try {
            final DataInputStream data = new DataInputStream(in);
            // Header: format byte, glyph count, the character table, one short that is read and
            // discarded, then the line height.
            this.format = data.readUnsignedByte();
            this.glyphCount = data.readShort();
            this.chars = new char[this.glyphCount];
            int i;
            for (i = 0; i < this.glyphCount; ++i) {
                this.chars[i] = data.readChar();
            }
            data.readShort();
            this.lineHeight = data.readShort();
            if (this.format == 0) {
                // Bits 0, 1 and 2 choose, for atlas x, atlas y and width in turn, whether the
                // field is stored as a short (bit set) or as a signed byte.
                final byte sizeFlags = data.readByte();
                this.advances = new short[3 * this.glyphCount];
                int j = 0;
                while (j < this.advances.length) {
                    // This value is read and then overwritten by the next one.
                    this.advances[j] = data.readShort();
                    if ((sizeFlags & 0x1) != 0x0) {
                        this.advances[j + 0] = data.readShort();
                    } else {
                        this.advances[j + 0] = data.readByte();
                    }
                    if ((sizeFlags & 0x2) != 0x0) {
                        this.advances[j + 1] = data.readShort();
                    } else {
                        this.advances[j + 1] = data.readByte();
                    }
                    if ((sizeFlags & 0x4) != 0x0) {
                        this.advances[j + 2] = data.readShort();
                    } else {
                        this.advances[j + 2] = data.readByte();
                    }
                    j += 3;
                }
            } else if (this.format == 1) {
                // Format 1 body: color, one unsigned-byte cell width per glyph, a flag choosing
                // wide fields, then each glyph's run list.
                this.color = data.readInt();
                this.advances = new short[this.glyphCount];
                for (i = 0; i < this.glyphCount; ++i) {
                    this.advances[i] = (short)data.readUnsignedByte();
                }
                this.glyphRuns = new short[this.glyphCount][];
                boolean wideRuns = data.readBoolean();
                for (int k = 0; k < this.glyphCount; ++k) {
                    // With wideRuns the run count and start offsets are signed shorts; otherwise
                    // both are unsigned bytes, limiting starts to 0..255. The run byte itself is
                    // always one unsigned byte.
                    final int runCount = wideRuns ? data.readShort() : data.readUnsignedByte();
                    this.glyphRuns[k] = new short[runCount * 2];
                    for (int l = 0; l < runCount; ++l) {
                        if (wideRuns) {
                            this.glyphRuns[k][2 * l] = data.readShort();
                        } else {
                            this.glyphRuns[k][2 * l] = (short)(data.readUnsignedByte() & 0xFF);
                        }
                        this.glyphRuns[k][2 * l + 1] = (short)(data.readUnsignedByte() & 0xFF);
                    }
                }
            }
            // Reached only when every read succeeded; after an exception loaded stays false and
            // draw, drawAligned and drawLines return without drawing.
            this.loaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final int indexOf(char c) {
        // Characters outside the first..last range are rejected before searching.
        if (c < this.chars[0] || c > this.chars[this.glyphCount - 1]) {
            return -1;
        }
        // Binary search with high as an exclusive bound. With chars A, B, C, D and c = 'D': mid 2
        // holds 'C', so low becomes 2, then mid 3 holds 'D' and 3 is returned. Once mid can no
        // longer move the loop stops and -1 is returned for a character in range but absent.
        int low = 0;
        int high = this.glyphCount;
        do {
            final int mid = low + (high - low) / 2;
            final int found;
            if ((found = this.chars[mid]) == c) {
                return mid;
            }
            if (low == high || mid == low || mid == high) {
                break;
            }
            if (c > found) {
                low = mid;
            } else {
                high = mid;
            }
        } while (low != high);
        return -1;
    }

    public final void draw(final Graphics g, final String s, int x, int y) {
        // Format 0 needs the atlas; format 1 draws only with fill calls.
        if (this.format == 0 && this.atlas == null || !this.loaded || s == null) {
            return;
        }
        // The caller's clip is saved because format 0 replaces it per glyph; it is restored after
        // each glyph and once more at the end.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        for (int i = 0; i < s.length(); ++i) {
            final char ch;
            if ((ch = s.charAt(i)) == ' ') {
                x += this.spaceWidth;
            } else {
                final int index;
                // Characters the font lacks are skipped without moving x.
                if ((index = this.indexOf(ch)) != -1) {
                    if (this.format == 0) {
                        final short srcX = this.advances[index * 3 + 0];
                        final short srcY = this.advances[index * 3 + 1];
                        final short glyphWidth = this.advances[index * 3 + 2];
                        // The clip is narrowed to the glyph's cell and the whole atlas is drawn
                        // shifted by the glyph's atlas position, so only that glyph shows; 20 is
                        // Graphics.TOP | Graphics.LEFT.
                        g.setClip(x, y, glyphWidth, this.lineHeight);
                        g.drawImage(this.atlas, x - srcX, y - srcY, 20);
                        x += glyphWidth + this.letterSpacing;
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    } else if (this.format == 1) {
                        g.setColor(this.color);
                        final int length = this.glyphRuns[index].length;
                        final short cellWidth = this.advances[index];
                        // Shadow pass: each run is first filled 2 pixels larger in both directions
                        // and shifted up-left by one, giving a one-pixel border; the run color is
                        // then restored.
                        if (this.shadowColor != -1) {
                            for (int j = 0; j < length; j += 2) {
                                final short start = this.glyphRuns[index][j];
                                // start is an offset into the glyph cell read row by row: with
                                // cellWidth 5 and start 12 the run begins at column 2, row 2.
                                final int runX = start % cellWidth;
                                final int runY = start / cellWidth;
                                final short run = this.glyphRuns[index][j + 1];
                                // The low 7 bits give the run length, so one run covers at most
                                // 127 pixels; 0x83 is a vertical run of 3.
                                final int runLength = run & 0x7F;
                                if ((run >> 7 & 0x1) != 0x0) {
                                    g.setColor(this.shadowColor);
                                    g.fillRect(x + runX - 1, y + runY - 1, 3, runLength + 2);
                                } else {
                                    g.setColor(this.shadowColor);
                                    g.fillRect(x + runX - 1, y + runY - 1, runLength + 2, 3);
                                }
                                g.setColor(this.color);
                            }
                        }
                        for (int k = 0; k < length; k += 2) {
                            final short start = this.glyphRuns[index][k];
                            final int runX = start % cellWidth;
                            final int runY = start / cellWidth;
                            final short run = this.glyphRuns[index][k + 1];
                            final int runLength = run & 0x7F;
                            // Bit 7 marks a vertical run.
                            if ((run >> 7 & 0x1) != 0x0) {
                                g.fillRect(x + runX, y + runY, 1, runLength);
                            } else {
                                g.fillRect(x + runX, y + runY, runLength, 1);
                            }
                        }
                        // Advance matches stringWidth: cell width, letter spacing and 2 more when
                        // the shadow widens the glyph.
                        x += cellWidth + this.letterSpacing + ((this.shadowColor == -1) ? 0 : 2);
                    }
                }
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawAligned(final Graphics g, final String s, int x, int y, final int anchor) {
        if (this.format == 0 && this.atlas == null || !this.loaded || s == null) {
            return;
        }
        final int stringWidth = this.stringWidth(s);
        // anchor uses the Graphics constants: HCENTER (1) shifts left by half the measured width
        // and RIGHT (8) by all of it; VCENTER (2) shifts up by half lineHeight and BOTTOM (32) by
        // all of it. With width 40 and HCENTER, x moves left by 20.
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= stringWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= stringWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= this.lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= this.lineHeight;
        }
        this.draw(g, s, x, y);
    }

    /**
     * Sums spaceWidth per space, glyph width plus letterSpacing (plus 2 with a shadow) per known
     * glyph, and twice spaceWidth plus letterSpacing per unknown character other than carriage
     * return or line feed, which add nothing. s must not be null.
     */
    public final int stringWidth(final String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char ch;
            if ((ch = s.charAt(i)) == ' ') {
                width += this.spaceWidth;
            } else {
                final int index;
                if ((index = this.indexOf(ch)) == -1) {
                    if (ch != '\r' && ch != '\n') {
                        width += this.spaceWidth * 2 + this.letterSpacing;
                    }
                } else {
                    width += ((this.format == 0) ? this.advances[index * 3 + 2] : this.advances[index]) + this.letterSpacing + ((this.shadowColor == -1) ? 0 : 2);
                }
            }
        }
        return width;
    }

    /**
     * Returns a table of length lines + 3: entry 0 is the line count, entries 1..n each line's
     * start offset in s, entry n + 1 the total length, and the last entry the newline character
     * that drawLines reads back. Lines "ab" and "cd" give {2, 0, 2, 4, '\n'} with the default
     * newline. Offsets are shorts, so they hold only up to 32767 characters.
     */
    public final short[] layoutLines(final String s, final int maxWidth, final boolean breakOnNewline) {
        final String[] splitLines;
        if ((splitLines = this.splitLines(s, maxWidth, breakOnNewline)) != null) {
            final short[] array;
            (array = new short[splitLines.length + 2 + 1])[0] = (short)splitLines.length;
            int offset = 0;
            for (int i = 0; i < splitLines.length; ++i) {
                array[i + 1] = (short)offset;
                offset += splitLines[i].length();
            }
            array[array.length - 2] = (short)offset;
            array[array.length - 1] = (short)this.newline;

            return array;
        }
        return null;
    }

    /**
     * Grows a line one character at a time. With breakOnNewline a line ends just after each
     * newline character, which stays at its end. Otherwise, when the text from start up to but not
     * including i is wider than maxWidth, its last character is dropped and the line kept. With
     * 6-pixel glyphs, no spacing, maxWidth 12 and "abcd": "abc" measures 18, so "ab" is kept and
     * "cd" becomes the final line. A single character wider than maxWidth stays a line of its own.
     */
    public final String[] splitLines(final String s, final int maxWidth, final boolean breakOnNewline) {
        if (s == null || s.length() == 0) {
            return null;
        }
        final Vector vector = new Vector();
        int start = 0;
        int i = 0;
        while (++i < s.length()) {
            if (breakOnNewline && s.charAt(i - 1) == this.newline) {
                vector.addElement(s.substring(start, i));
                start = i;
            } else {
                final String substring;
                if (this.stringWidth(substring = s.substring(start, i)) > maxWidth && i - start > 1) {
                    vector.addElement(substring.substring(0, substring.length() - 1));
                    // i moves back with start, so the next ++i re-measures from the dropped
                    // character.
                    start = (i = i - 1);
                }
            }
        }
        // The remainder is appended without measuring, so the list is never empty here and null
        // comes back only for null or empty input.
        vector.addElement(s.substring(start, s.length()));
        if (vector.size() > 0) {
            final String[] array = new String[vector.size()];
            vector.copyInto(array);
            return array;
        }
        return null;
    }

    /**
     * firstLine indexes the offset table from layoutLines, so 1 selects the first line; each line
     * drawn needs a following offset entry in the table.
     */
    public final void drawLines(final Graphics graphics, final String s, final short[] array, final int firstLine, final int lineCount, final int x, int y, final int anchor, final int ignored) {
        final char newline = this.newline;
        // The layout's newline character replaces the font's for the whole call and is put back at
        // the end.
        this.newline = (char)array[array[0] + 2];
        // Block height: 3 lines of height 10 with lineGap 2 give 34, so VCENTER moves y up by 17.
        // The anchor is then rewritten to TOP so drawAligned does not shift each line again.
        final int blockHeight = lineCount * (this.lineHeight + this.lineGap) - this.lineGap;
        int align = anchor;
        if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= blockHeight >> 1;
            align = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        } else if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= blockHeight;
            align = (anchor & ~Graphics.BOTTOM) | Graphics.TOP;
        }
        for (int i = 0; i < lineCount; ++i) {
            String line = s.substring(array[firstLine + i], array[firstLine + i + 1]);
            int blank = 0;
            // Leading newline characters are stripped; a line holding only a newline is blank and
            // just advances y. Each line substring must be non-empty.
            while (line.charAt(0) == this.newline) {
                if (line.length() == 1) {
                    blank = 1;
                    break;
                }
                line = line.substring(1);
            }
            if (blank != 0) {
                y += this.lineHeight + this.lineGap;
            } else {
                // Trailing newline characters, such as the one splitLines leaves at a line's end,
                // are removed before drawing.
                for (int length = line.length(); line.charAt(length - 1) == this.newline; length = line.length()) {
                    line = line.substring(0, length - 1);
                }
                this.drawAligned(graphics, line, x, y, align);
                y += this.lineHeight + this.lineGap;
            }
        }
        this.newline = newline;
    }
}
