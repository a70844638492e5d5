/*
 * Routes every text operation either to a BitmapFont held here or to DefaultRenderer, picked by
 * the nativeEnabled flag that setRenderer turns on when given a BitmapFont. Callers select a
 * renderer, then set the Graphics, then draw or measure. With the native path on but no font held,
 * drawing does nothing and measurements return 0 or null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class NativeBridge
{
	// ================= FIELDS =================
	private static boolean nativeEnabled = false;
	private static BitmapFont nativeRenderer = null;
	/**
	 * Written only by setGraphics while the native path is on, so setRenderer must be called
	 * before setGraphics for native drawing to get a target.
	 */
	private static Graphics nativeGraphics;
	private static boolean keepRenderer;
	
	public static final void drawText(TextString text, int x, int y, int anchor) { 
		if (nativeEnabled) { 
			if (nativeRenderer != null) {
				nativeRenderer.drawAligned(nativeGraphics, text.toString(), x, y, anchor);
			}
		} else { 
			DefaultRenderer.drawText(text, x, y, anchor);
		}
	}

	public static final void drawGlyphs(TextString text, short[] glyphRanges, int start, int count, int x, int y, int align) {
		if (nativeEnabled) { 
			if (nativeRenderer != null) {
				nativeRenderer.drawLines(nativeGraphics,text.toString(), glyphRanges, start, count, x, y, align, 0);
			}
		} else {
			DefaultRenderer.drawGlyphs(text, glyphRanges, start, count, x, y, align);
		}
	}
	
	public static final short[] layoutGlyphs(TextString s, short[] out, int width, short newline){
		if (nativeEnabled) { 
			if (nativeRenderer != null) {			
				// The font's newline character is swapped for the caller's separator only for this
				// one layout and restored before returning, so later layouts keep the font's own
				// line break.
				char ch = nativeRenderer.newline;
				nativeRenderer.newline = (char)newline;
				short[] ret = nativeRenderer.layoutLines(s.toString(), width, true);
				
				if ( out != null ){
					// At most out.length entries are copied into out; the full array is returned
					// either way, so callers should use the return value.
					System.arraycopy(ret, 0, out, 0, (ret.length > out.length)? out.length : ret.length );
				}
				
				nativeRenderer.newline = ch;
				return ret;
			} else {
				return null;
			}
		} else {
			 return DefaultRenderer.layoutGlyphs(s, out, width, newline);
		}
	}
	
	public static final int measureText(TextString s) {
		if (nativeEnabled) { 
			if (nativeRenderer != null) {
				return nativeRenderer.stringWidth(s.toString());
			} else {
				return 0;
			}
		} else {
			 return DefaultRenderer.measureText(s);
		}
	}	
   	
	/**
	 * Nothing in this class sets nativeEnabled back to false, so once a BitmapFont is passed in,
	 * later calls take the native path; any other object is only handed to DefaultRenderer.
	 */
	public static final void setRenderer(Object r) { 
		if (r instanceof BitmapFont) { 
			nativeEnabled = true;
			if (keepRenderer) { 
				if (nativeRenderer != null) {
					return;
				}
			}
			nativeRenderer = (BitmapFont)r;
		} else {
			DefaultRenderer.setRenderer(r);
		}
	}
	public static final Object getRenderer() { 
		if (nativeEnabled) { 
			return nativeRenderer; 
		}
		return DefaultRenderer.getRenderer();
	}
	
	public static final void setSpacing(int sp){ 
		if (nativeEnabled) { 
			if (nativeRenderer != null) {
				nativeRenderer.spaceWidth = sp;
			}
		} else {
			DefaultRenderer.setSpacing(sp);
		}
	}
	
	public static final int getLineHeight(){ 
		if (nativeEnabled) { 
			if (nativeRenderer != null) {
				return nativeRenderer.lineHeight;
			} else {
				return 0;
			}
		} else {
			return DefaultRenderer.getLineHeight();
		}
	}
	
	public static final void setGraphics(Graphics g) {
		if (nativeEnabled) { 
			nativeGraphics = g;
		} // aditionally, set the graphics to the default renderer
		// Always forwarded, so DefaultRenderer keeps the current Graphics even while the native
		// path is in use.
		DefaultRenderer.setGraphics(g);
	}
	
	public static final TextString createText(int width, int glyphs, TextString c) {
		return DefaultRenderer.createText(width, glyphs, c);
	}
		
	public static final void initMidlet(MIDlet midlet) {
		DefaultRenderer.initMidlet(midlet);
	}
}
