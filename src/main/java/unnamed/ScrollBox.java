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
	
	public Object renderer;
	public char separator = '|';
	public int spacing = 5;
	
	public ScrollBox(BitmapFont font)
	{
		// A box draws with its own font once that is loaded; with an unloaded one it takes the
		// static sharedRenderer, which left null hands the drawing to DefaultRenderer.
		renderer = font != null && font.loaded ? font : sharedRenderer;
		NativeBridge.setRenderer(renderer);
	}
	
	public final void drawItem(Graphics g, int x, int y, TextString str, int anchor){
		// Renderer before graphics, because NativeBridge stores the native Graphics only when the
		// native path is already on.
		NativeBridge.setRenderer( renderer );
		NativeBridge.setSpacing( spacing );
		NativeBridge.setGraphics( g );
		NativeBridge.drawText(str, x, y, anchor);
	}
	
	public final int drawItemWrapped(Graphics g, int x, int y, TextString str, int anchor, int width)
	{
		int lineCount = 1;
		NativeBridge.setRenderer( renderer );
		NativeBridge.setSpacing( spacing );
		NativeBridge.setGraphics( g );	
		// Text narrower than width is drawn on one line and counts as 1; otherwise the first
		// layout element is the line count and the line ranges start at index 1.
		if(  NativeBridge.measureText( str ) < width ){
			NativeBridge.drawText(str, x, y, anchor);
		}else {
			
			short[] glyphRanges = NativeBridge.layoutGlyphs( str, null, width, (short)separator);
			NativeBridge.drawGlyphs( str, glyphRanges, 1, glyphRanges[0], x, y, anchor);
			lineCount = glyphRanges[0];
		}
		
		return lineCount;
	}
	
	public final int getItemHeight() {
		NativeBridge.setRenderer( renderer );
		return NativeBridge.getLineHeight();
	}
	
	public final int measureItem(TextString str) {
		NativeBridge.setRenderer( renderer );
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
		Object oldRenderer = NativeBridge.getRenderer();
		NativeBridge.setRenderer( parent.renderer );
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
		if( oldRenderer != null ) {
			NativeBridge.setRenderer( oldRenderer );
		}
	}
	
	
	private static void updateScroll( int id )
	{
		// first, get the coordinates
		int[] area = ( int[] ) areas.elementAt( id );
		// get the glyphRanges array
		short[] glyphRanges = ( short[] ) wrappedRows.elementAt( id );
		int[] pos = ( int[] ) positions.elementAt( id );

		// use the spacing / size of the boxes parent's text
		ScrollBox parent = ( ScrollBox )owners.elementAt(id);
		NativeBridge.setRenderer( parent.renderer );
		
		// text starts above the box
		if ( pos[1] < area[1] )
		{
			pos[2] |= 1;
		}
		else {
			pos[2] &= ~1 ;
		}
		
		// text ends below the box
		int textBottom = pos[1] + ( glyphRanges[ 0 ] * NativeBridge.getLineHeight() );
		if ( textBottom > area[1] + area[3] ) 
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
		int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;

		clipX = g.getClipX(); 
		clipY = g.getClipY(); 
		clipWidth = g.getClipWidth(); 
		clipHeight = g.getClipHeight();
		
		ScrollBox parent = ( ScrollBox )owners.elementAt(id);
		NativeBridge.setRenderer( parent.renderer );
		NativeBridge.setSpacing( parent.spacing );		
		
		// cliping: x, y, width, height
		int[] area = ( int[] ) areas.elementAt( id );

		// Text outside the area is clipped; the previous clip is restored only if it had a nonzero
		// size.
		g.setClip( area[0], area[1], area[2], area[3] );
		
		// get the glyphRanges array
		short[] glyphRanges = ( short[] ) wrappedRows.elementAt( id );
		
		int[] pos = ( int[] ) positions.elementAt( id );

		TextString str = (TextString) items.elementAt( id );
		NativeBridge.drawGlyphs( str, glyphRanges, 1, glyphRanges[0], pos[ 0 ], pos[ 1 ], area[6] );
		
	    if ( oldRenderer != null )
		{
	    	 NativeBridge.setRenderer( oldRenderer );
		}
	    if( clipWidth != 0 && clipHeight != 0 ) { g.setClip( clipX, clipY, clipWidth, clipHeight ); }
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
			int[] area = ( int[] ) areas.elementAt( id );						
			short[] glyphRanges = ( short[] ) wrappedRows.elementAt( id );
			pos[3] = (down)? 0 : 1;			
			positions.setElementAt( pos, id );	
			int speed = area[7];
			NativeBridge.setRenderer( ( ( ScrollBox )owners.elementAt(id) ).renderer );

			if( down ){
				// Distance the text bottom lies below the area, used to cap the step in area[7], e.g.
				// text bottom 70, area bottom 60 and area[7] 30 give 10.
				int scrollBottomY = pos[ 1 ] +  ( glyphRanges[ 0 ] * NativeBridge.getLineHeight() ) - ( area[ 1 ] + area[ 3 ] );
				
				if( speed > scrollBottomY ){
					speed = scrollBottomY;
				}
			}
			else{ 
				// Upward, the cap is the distance back to the starting y, area[1] + area[5].
				if( speed > area[1] + area[5] - pos[ 1 ] ){
					speed = area[1] + area[5] - pos[ 1 ];
				}
			}
			pos[4] = speed;
			pos[5] = speed;
		}	
	}
	
	private static void scrollStep( int id )
	{
		// check if we're alrady done
		int[] pos = ( int[] ) positions.elementAt( id );
		
		if ( pos[5] == 0){ return; }
		
		// first, get the coordinates
		int[] area = ( int[] ) areas.elementAt( id );
		// get the glyphRanges array
		short[] glyphRanges = ( short[] ) wrappedRows.elementAt( id );
	    ScrollBox parent = ( ScrollBox )owners.elementAt(id);
		NativeBridge.setRenderer( parent.renderer );
		// continue in the direction
		int flags = getFlags( id );
		
		// halve the step every frame (deceleration)
		int step = (pos[4] / 2 ); step = (step == 0)? 1 : step;
		pos[4] = step;
		pos[5] = pos[5] - step;
		pos[5] = (pos[5] < 0 )? 0 : pos[5];
		if ( ( flags & 1 ) != 0 && pos[3] !=0  )
		{
			pos[1] = pos[1] + step;
			
			// Clamped so the text never moves below its starting y.
			if ( pos[1] > area[1] + area[5] ){
				pos[1] = area[1] + area[5];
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
			pos[1] = pos[1] - step;
			
			int scrollBottomY = pos[ 1 ] +  ( glyphRanges[ 0 ] * NativeBridge.getLineHeight() );
						
			// An overshoot is pushed back so the last line ends exactly at the area bottom.
			if ( scrollBottomY <= area[1] + area[3]  )
			{
				pos[1] = pos[1] + ( ( area[1] + area[3] ) - scrollBottomY );
			}
			
			positions.setElementAt( pos, id );		
			updateScroll( id );
			pos[2] = getFlags( id );
			positions.setElementAt( pos, id );
		}
		
	}
}
