/*
 * Draws text through NativeBridge with a per-box renderer, spacing and line separator, and keeps a
 * static registry of scrolling text items in parallel Vectors indexed by item id. addItem lays
 * text out to the area width and records its position; updateScroll sets flag bit 1 when text
 * starts above the area and bit 2 when it ends below it. setScrollFromEnd starts a scroll, and
 * each paintItem advances it one decelerating step before drawing clipped to the area. Every entry
 * point selects the owning box's renderer first, because NativeBridge holds a single global
 * renderer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A scrollable text box container
 */
public final class ScrollBox
{
	// ================= STATIC FIELDS =================	
	public static BitmapFont sharedRenderer;
	
	public Object target;
	public char separator = '|';
	public int spacing = 5;
	
	public ScrollBox(BitmapFont font)
	{
		// A box draws with its own font once that is loaded; with an unloaded one it takes the
		// static sharedRenderer, which left null hands the drawing to DefaultRenderer.
		target = font != null && font.loaded ? font : sharedRenderer;
		NativeBridge.setRenderer(target);
	}
	
	public final void drawItem(Graphics g, int x, int y, TextString str, int anchor){
		// Renderer before graphics, because NativeBridge stores the native Graphics only when the
		// native path is already on.
		NativeBridge.setRenderer( target );
		NativeBridge.setSpacing( spacing );
		NativeBridge.setGraphics( g );
		NativeBridge.drawText(str, x, y, anchor);
	}
	
	public final int drawItemWrapped(Graphics g, int x, int y, TextString str, int anchor, int width)
	{
		int gc = 1;
		NativeBridge.setRenderer( target );
		NativeBridge.setSpacing( spacing );
		NativeBridge.setGraphics( g );	
		// Text narrower than width is drawn on one line and counts as 1; otherwise the first
		// layout element is the line count and the line ranges start at index 1.
		if(  NativeBridge.measureText( str ) < width ){
			NativeBridge.drawText(str, x, y, anchor);
		}else {
			
			short[] glyphRanges = NativeBridge.layoutGlyphs( str, null, width, (short)separator);
			NativeBridge.drawGlyphs( str, glyphRanges, 1, glyphRanges[0], x, y, anchor);
			gc = glyphRanges[0];
		}
		
		return gc;
	}
	
	public final int getItemHeight() {
		NativeBridge.setRenderer( target );
		return NativeBridge.getLineHeight();
	}
	
	public final int measureItem(TextString str) {
		NativeBridge.setRenderer( target );
		return NativeBridge.measureText( str );
	}
	
	// ================= OBJECT AREA =================
	
	public static int count(){
		return items.size();
	}
	
	/**
	 * An item id indexes the same entry in all five lists, so entries are only added together and
	 * cleared together.
	 */
	private static Vector items = new Vector();
	private static Vector wrappedRows = new Vector();
	private static Vector owners = new Vector();
	private static Vector areas = new Vector();
	private static Vector positions = new Vector();
	
	public static final void clearAll(){
		items.removeAllElements();
		wrappedRows.removeAllElements();
		owners.removeAllElements();
		areas.removeAllElements();
		positions.removeAllElements();
	}
	
	/**
	 * 
	 * @param text
	 * @param area
	 * <ul>
	 * <li>[0] x position</li> 
	 * <li>[1] y position</li> 
	 * <li>[2] width</li> 
	 * <li>[3] height</li> 
	 * <li>[4] scrollx</li>
	 * <li>[5] scrolly</li>
	 * <li>[6] anchor used when drawing the text</li>
	 * <li>[7] force scroll speed, for keys</li>
	 * </ul>
	 * @param parent
	 */
	public static final void addItem( TextString text, int[] area, ScrollBox parent ){
		// The caller's renderer is restored at the end, so adding an item does not change what
		// other drawing uses.
		Object tempRef = NativeBridge.getRenderer();
		NativeBridge.setRenderer( parent.target );
		short[] glyphRanges = NativeBridge.layoutGlyphs( text, null, area[2], (short)parent.separator);
		items.addElement( text );
		wrappedRows.addElement( glyphRanges );
		owners.addElement( parent );
		areas.addElement( area );
		
		int[] p = new int[ 6 ];
		// x, y, flags, scroll direction, step, remaining distance
		p[ 0 ] = area[ 0 ] + area[ 4 ]; 
		p[ 1 ] = area[ 1 ] + area[ 5 ]; 
		
		positions.addElement( p );
		updateScroll( items.size() - 1 );		
		if( tempRef != null ) {
			NativeBridge.setRenderer( tempRef );
		}
	}
	
	
	private static void updateScroll( int id )
	{
		// first, get the coordinates
		int[] c = ( int[] ) areas.elementAt( id );
		// get the glyphRanges array
		short[] gr = ( short[] ) wrappedRows.elementAt( id );;
		int[] pos = ( int[] ) positions.elementAt( id );

		// use the spacing / size of the boxes parent's text
		ScrollBox parent = ( ScrollBox )owners.elementAt(id);
		NativeBridge.setRenderer( parent.target );
		
		// text starts above the box
		if ( pos[1] < c[1] )
		{
			pos[2] |= 1;
		}
		else {
			pos[2] &= ~1 ;
		}
		
		// text ends below the box
		int xx = pos[1] + ( gr[ 0 ] * NativeBridge.getLineHeight() );
		if ( xx > c[1] + c[3] ) 
		{
			pos[2] |= 2;
		} 
		else {
			pos[2] &= ~2;
		}
		
		// set the real value and we're done
		positions.setElementAt( pos, id );		
	}
	
	public static final void paintItem( Graphics g, int id )
	{
		// The scroll advances one step on every paint, so the animation speed follows the paint
		// rate. The caller's renderer is saved first, since the step selects the box's own.
		Object oldRenderer = NativeBridge.getRenderer();
		scrollStep( id );
		NativeBridge.setGraphics( g );
		int s_x = 0, s_y = 0, s_w = 0, s_h = 0;

		s_x = g.getClipX(); 
		s_y = g.getClipY(); 
		s_w = g.getClipWidth(); 
		s_h = g.getClipHeight();
		
		ScrollBox parent = ( ScrollBox )owners.elementAt(id);
		NativeBridge.setRenderer( parent.target );
		NativeBridge.setSpacing( parent.spacing );		
		
		// cliping: x, y, width, height
		int[] c = ( int[] ) areas.elementAt( id );

		// Text outside the area is clipped; the previous clip is restored only if it had a nonzero
		// size.
		g.setClip( c[0], c[1], c[2], c[3] );
		
		// get the glyphRanges array
		short[] gr = ( short[] ) wrappedRows.elementAt( id );
		
		int[] pos = ( int[] ) positions.elementAt( id );

		TextString str = (TextString) items.elementAt( id );
		NativeBridge.drawGlyphs( str, gr, 1, gr[0], pos[ 0 ], pos[ 1 ], c[6] );
		
	    if ( oldRenderer != null )
		{
	    	 NativeBridge.setRenderer( oldRenderer );
		}
	    if( s_w != 0 && s_h != 0 ) { g.setClip( s_x, s_y, s_w, s_h ); }
	}
	
	/**
	 * Get the scroll flags of an item
	 * @param id
	 * @return
	 */
	public static final int getFlags( int id )
	{
		// first, get the coordinates
		int[] pos = ( int[] ) positions.elementAt( id );

		return pos[2];		
	}
	
	/**
	 * set from which end to scroll
	 * @param id
	 * @param down true to scroll towards the end of the text
	 */
	public static final void setScrollFromEnd( int id, boolean down )
	{
		// just set us to the begin or end if allowed
		if( ( getFlags( id ) & 1 ) != 0 || ( getFlags( id ) & 2 ) != 0 )
		{
			int[] pos = ( int[] ) positions.elementAt( id );
			int[] c = ( int[] ) areas.elementAt( id );						
			short[] gr = ( short[] ) wrappedRows.elementAt( id );
			pos[3] = (down)? 0 : 1;			
			positions.setElementAt( pos, id );	
			int xfsp = c[7];
			NativeBridge.setRenderer( ( ( ScrollBox )owners.elementAt(id) ).target );

			if( down ){
				// Distance the text bottom lies below the area, used to cap the step in c[7], e.g.
				// text bottom 70, area bottom 60 and c[7] 30 give 10.
				int scrollBottomY = pos[ 1 ] +  ( gr[ 0 ] * NativeBridge.getLineHeight() ) - ( c[ 1 ] + c[ 3 ] );
				
				if( xfsp > scrollBottomY ){
					xfsp = scrollBottomY;
				}
			}
			else{ 
				// Upward, the cap is the distance back to the starting y, c[1] + c[5].
				if( xfsp > c[1] + c[5] - pos[ 1 ] ){
					xfsp = c[1] + c[5] - pos[ 1 ];
				}
			}
			pos[4] = xfsp;
			pos[5] = xfsp;
		}	
	}
	
	private static void scrollStep( int id )
	{
		// check if we're alrady done
		int[] pos = ( int[] ) positions.elementAt( id );
		
		if ( pos[5] == 0){ return; }
		
		// first, get the coordinates
		int[] c = ( int[] ) areas.elementAt( id );
		// get the glyphRanges array
		short[] gr = ( short[] ) wrappedRows.elementAt( id );
	    ScrollBox parent = ( ScrollBox )owners.elementAt(id);
		NativeBridge.setRenderer( parent.target );
		// continue in the direction
		int flags = getFlags( id );
		
		// halve the step every frame (deceleration)
		int spc = (pos[4] / 2 ); spc = (spc == 0)? 1 : spc;
		pos[4] = spc;
		pos[5] = pos[5] - spc;
		pos[5] = (pos[5] < 0 )? 0 : pos[5];
		if ( ( flags & 1 ) != 0 && pos[3] !=0  )
		{
			pos[1] = pos[1] + spc;
			
			// Clamped so the text never moves below its starting y.
			if ( pos[1] > c[1] + c[5] ){
				pos[1] = c[1] + c[5];
			}
			
			positions.setElementAt( pos, id );	
			updateScroll( id );
			// updateScroll recomputes the flags, so once an end is reached its bit clears and
			// later steps stop moving.
			pos[2] = getFlags( id );
			positions.setElementAt( pos, id );
		}
		else if ( ( flags & 2 ) != 0 && pos[3] == 0 )
		{
			pos[1] = pos[1] - spc;
			
			int scrollBottomY = pos[ 1 ] +  ( gr[ 0 ] * NativeBridge.getLineHeight() );
						
			// An overshoot is pushed back so the last line ends exactly at the area bottom.
			if ( scrollBottomY <= c[1] + c[3]  )
			{
				pos[1] = pos[1] + ( ( c[1] + c[3] ) - scrollBottomY );
			}
			
			positions.setElementAt( pos, id );		
			updateScroll( id );
			pos[2] = getFlags( id );
			positions.setElementAt( pos, id );
		}
		
	}
}
