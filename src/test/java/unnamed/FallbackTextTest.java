/*
 * Checks DefaultRenderer with no renderer set, as it is used without /font.dat, against
 * BitmapFont. Its line table must match BitmapFont.layoutLines and fill each line as far as the
 * width allows, and drawn text must sit centred on the anchor point. BitmapFont.splitLines must
 * still finish when a glyph is wider than the line.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The renderer NativeBridge falls back to without /font.dat: it lays text out in BitmapFont's
 * line table and draws with every anchor BitmapFont takes; and BitmapFont's own wrap.
 */
public class FallbackTextTest {
    /**
     * '|' is the forced break character that is passed to layoutGlyphs below.
     */
    private static final String TEXT = "Drive up the road|and reach the goal line before the others";

    @BeforeClass
    public static void start() {
        Host.bootToMenu();
        DefaultRenderer.setRenderer(null);
    }

    @Test
    public void layoutKeepsTheBitmapFontTable() {
        // Table layout: table[0] is the line count, and table[1] through table[count + 1] are the
        // line start offsets, the last of them the text length.
        short[] table = DefaultRenderer.layoutGlyphs(new TextString(TEXT), null, 1000, (short) '|');
        assertArrayEquals(GameMidlet.gameCanvas.bitmapFont.layoutLines(TEXT, 1000, true), table);

        // at 80 px every line fits, and none could have taken the next character too
        table = DefaultRenderer.layoutGlyphs(new TextString(TEXT), null, 80, (short) '|');
        assertEquals(TEXT.length(), table[table[0] + 1]);
        for (int i = 1; i <= table[0]; i++) {
            String line = TEXT.substring(table[i], table[i + 1]);
            assertTrue(line, width(line.replace('|', ' ').trim()) <= 80);
            // Lines ended by '|' are broken on purpose, so only lines wrapped for width, and not
            // the last line, must be too wide to take the next character.
            if (i < table[0] && !line.endsWith("|")) {
                assertTrue(line, width(TEXT.substring(table[i], table[i + 1] + 1)) > 80);
            }
        }
    }

    @Test(timeout = 10000)
    public void ruleBitmapFontWrapKeepsAGlyphWiderThanTheLineOnALineOfItsOwn() {
        // A 2 px width is narrower than one M, so each M must go on its own line instead of the
        // wrap looping; the timeout catches a loop.
        String[] lines = GameMidlet.gameCanvas.bitmapFont.splitLines("MMM", 2, false);
        assertEquals("M", lines[0]);
        assertEquals("MMM", lines[0] + lines[1]);
    }

    @Test
    public void drawsCentredOnBothAxes() {
        Image image = Image.createImage(240, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 60);
        DefaultRenderer.setGraphics(g);
        TextString text = new TextString("MMMM");
        DefaultRenderer.drawText(text, 120, 30, Graphics.HCENTER | Graphics.VCENTER);

        int[] rgb = new int[240 * 60];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 60);
        int left = 240, right = -1, top = 60, bottom = -1;
        for (int i = 0; i < rgb.length; i++) {
            // The text is found by its white pixels on the black fill, and their bounding box is
            // compared with the measured width and line height.
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
                top = Math.min(top, i / 240);
                bottom = Math.max(bottom, i / 240);
            }
        }
        int half = DefaultRenderer.measureText(text) / 2;
        assertTrue("left " + left, left >= 120 - half && left < 120 - half + 4);
        assertTrue("right " + right, right < 120 + half && right > 120 + half - 4);
        int lineHalf = DefaultRenderer.getLineHeight() / 2;
        assertTrue("rows " + top + ".." + bottom, top >= 30 - lineHalf && bottom < 30 + lineHalf);
    }

    private static int width(String s) {
        return DefaultRenderer.measureText(new TextString(s));
    }
}
