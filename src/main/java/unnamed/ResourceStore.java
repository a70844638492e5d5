/*
 * Loads and caches game resources from the jar and the record store: string label groups, a
 * page-based pool of lines built through DefaultRenderer, lazily loaded images named by a label
 * group, and byte records saved with a validity prefix. Text follows a fixed order: loadText sets
 * the page count, setFirstLine and setLineCount (or selectPage with rebuild) build the lines, and
 * setLine then fills the '%' marker of lines that have one. Records are cached in recordData and
 * reach the store only through saveRecord.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceStore
{
	/**
	 * Static cache of loaded strings
	 */	
	private static String[][] labels;
	/**
	 * The amount of string groups defined in the loaded file
	 */
	private static int loadedCount;
	/**
	 * A static pool of strings items
	 */
	private static TextString lines[];
	/**
	 * A reference to the lines which have dynamic data
	 */
	private static TextString templateLines[];
	/**
	 * The amount of strings loaded	 
	 */
	private static int lineTotal;
	/**
	 * Last loaded page / string group
	 */
	private static int currentPage = -1;
	/**
	 * Constant string used to mark the areas where we can extend the static strings with dynamic data (replacing 2 chars)
	 */
	public static final TextString valueMarker = new TextString("%");
	/**
	 * First line to use, when page concatenation is required
	 */
	private static int firstLine;
	// ----------------------------------------------------------------------
	// IMAGES
	/**
	 * image cache
	 */
	private static Image[] images;
	/**
	 * Index of the label group holding the image paths
	 */
	private static int currentGroup = -1;
	// ----------------------------------------------------------------------
	// RECORDS	
	/**
	 *	Name of the record storage used for encoded data save/load
	 */
	private static String recordName;
	/**
	 * Collection of records 
	 */
	private static byte[][] recordData;
	
	
	//================================================================================================================
	// LABELS & IMAGES
	//================================================================================================================
	
	/**
	 * Cache all labels
	 * 
	 * <b>Format</b>: 
	 * <ul>
	 * 	<li>Value <i>x</i> as <b>byte (1 byte)</b>: Amount of label groups.</li>
	 * 	<li>Value <i>y</i> as <b>short (2 bytes)</b>: Amount of labels in the label group.</li>
	 *  <li>Value <i>label</i> as <b>UTF8 String</b>: The label.</li>
	 * </ul>
	 */
	public static final void loadStrings(String file)
	{
		DataInputStream in = null;
		try
		{
			// Any failure, including a missing resource, is caught and printed below, so labels is
			// either left as it was or holds the groups read so far with null groups after them.
			in = openStream(file);
			
			// read the length of the array
			labels = new String[in.readUnsignedByte()][];
			
			// go through each & store the string label
			for(int i = 0; i < labels.length; i++)
			{
				labels[i] = new String[in.readUnsignedShort()];
				
				for(int j = 0; j < labels[i].length; j++)
				labels[i][j] = in.readUTF();
			}
			
			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			close(in);
		}
	}

	public static final String[] getStrings(int strID)
	{
		return labels != null ? labels[strID] : null;
	}

	public static final TextString createText( String s ){
		TextString str;
		str = new TextString(s.length(), 0);	
		str.append(s);
		return str;
	}
	
	public static final TextString getLine (int n)
	{
		return lines != null && n >= 0 && n < lineTotal ? lines[n] : null;
	}	

	public static final void setLine( int id, TextString contents )
	{
		// Only lines that buildLines recorded as holding the marker can be edited; templateLines
		// keeps the template, so calling setLine again starts from the template, not from the last
		// result.
		if( lines != null && contents != null && templateLines[ id ] != null )
		{
			// get the marker
			int editLine = templateLines[ id ].indexOf( valueMarker, 0 );
			
			// only replace if the line can be edited
			if( editLine != -1 ){
				// The marker and the character after it are replaced, e.g. template "Score %d!"
				// with contents "42": the marker is at 6, giving "Score " + "42" + "!" = "Score
				// 42!".
				lines[id] = 
					templateLines[id].substring( 0, editLine )
						.append( contents )
						.append(templateLines[ id ].substring( editLine + 2,  templateLines[ id ].length ));	
			}
		}
	}
	
	public static final void copyLine( int fromID, int toID )
	{
		// Fills the marker of line fromID with the current text of line toID.
		setLine( fromID, getLine( toID ) );
	}
	
	/**
	 * Load the text file and read the amount of pages it holds
	 *  
	 * @param file
	 */
	public static final void loadText(String file)
	{
		byte[] data; 
		
		try
		{	
			data = readBytes(file);
			// loadedCount bounds which pages selectPage accepts; if reading fails it keeps its
			// previous value.
			loadedCount = DefaultRenderer.parseCount( data );
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * Generates a new group of strings to be displayed
	 * 
	 * after it, you can call:
	 * ResourceStore.copyLine
	 * ResourceStore.setLine
	 * 
	 */
	private static void buildLines()
	{
		// Entries below firstLine are left null in the new arrays, so getLine returns null for
		// them.
		if( lineTotal > 0 )
		{				
			lines = new TextString[ lineTotal ];
			templateLines = new TextString[ lineTotal ];
			TextString newLine = new TextString("\n");
			for( int i = firstLine; i < lineTotal; i++ )
			{
				lines[ i ] = DefaultRenderer.getText(i,  null );	
				
				// replace line breaks with the separator symbol
				
				int linebreak = lines[ i ].indexOf( newLine, 0 );
				if( linebreak != -1 )
				{
					String str = lines[ i ].toString();
					// change line break to a special symbol
					str = str.replace( '\n', '|' );
					lines[ i ] = createText(str);
				}
				
				// Lines without the marker stay null in templateLines, so setLine ignores them.
				if( lines[ i ].indexOf( valueMarker,  0 ) !=  -1 )
				{
					templateLines[ i ] = lines[ i ];
				}
			}
		}
	}

	public static final void setFirstLine( int first )
	{
		firstLine = first;
	}
	
	public static final void setLineCount( int story )
	{
		lineTotal = DefaultRenderer.lineCount( story ) + firstLine;
		buildLines();
	}
	
	/**
	 * Load a page of strings, optionally rebuilding the lines
	 * @param page
	 * @param rebuild
	 */
	public static final void selectPage( int page, boolean rebuild )
	{		 
		// Asking again for the current page does nothing, even with rebuild true; a page outside 0
		// to loadedCount-1 leaves currentPage unchanged.
		if( currentPage != page )
		{
			// only load pages that exist
			if ( page >= 0 && page < loadedCount )
			{
				DefaultRenderer.loadPage( page );
				currentPage = page;
				
				if ( rebuild )
				{
					buildLines();
				}
			}
		}
	}
	
	//================================================================================================================
	// IMAGES
	//================================================================================================================
	
	public static final void selectGroup(int id)
	{
		if(currentGroup != id)
		{
			currentGroup = id;
			
			// Each group selected after labels load gets a new image array of its own size, so no
			// image cached for the previous group is returned for this one.
			if(labels != null)
				images = new Image[labels[currentGroup].length];
		}
	}
	
	public static final Image getImage(int imgID)
	{
		if(images != null)
		{
			// Loaded on first request from the path at this index of the selected label group; a
			// failed load leaves the slot null, so the next call tries again.
			if(images[imgID] == null)
				images[imgID] = loadImage(labels[currentGroup][imgID]);
			
			return images[imgID];
		}
		
		return null;
	}
	
	public static final void releaseImage(int id)
	{
		if( images != null )
		{
			// Clearing the slot makes the next getImage reload the image from its path.
			images[id] = null;
		}
	}
	
	//================================================================================================================
	// RECORD STORES
	//================================================================================================================
	
	/**
	 *	Define the name of the record store and init the collection of records
	 * @param newName Name of the record store
	 * @param recordCount Number of records possible to save
	 */
	public static final void initRecords(String newName, int recordCount)
	{
		recordName = newName;
		recordData = new byte[recordCount][];
	}
	
	public static final byte[] loadRecord(int id, boolean fromStore)
	{
		if( !fromStore )
		{
			// Without fromStore, only the in-memory cache is read and the store is not opened.
			return recordData == null ? null : recordData[id];
		}
		
		RecordStore store = null;

		try
		{
			if(recordName == null)
				return null;
			
			store = RecordStore.openRecordStore(recordName, false);
	
			// Store record ids start at 1, so slot id lives in record id + 1 and the store must
			// hold more than id records.
			if(store == null || store.getNumRecords() <= id)
			{
				if(store != null) store.closeRecordStore();
				return null;
			}
			
			// load all the data
			byte[] buffer = store.getRecord(id + 1);
			
			// we're done, close the record store
			store.closeRecordStore();
			
			// invalidated?
			if(buffer[0] != 127)
				return null;
			
			byte[] result = new byte[buffer.length - 1];
			System.arraycopy(buffer, 1, result, 0, result.length);
			
			// cache the record in memory as well
			recordData[id] = result;
			
			return result;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public static final void setRecordData(int id, byte[] data)
	{
		if( recordData != null )
		{
			recordData[id] = data;
		}
	}
	
	public static final void saveRecord(int id)
	{
		if( recordName == null || recordData == null || recordData[id] == null )
		{
			return;
		}
		
		RecordStore store = null;

		try
		{
			if( recordName != null )
			{
				store = RecordStore.openRecordStore(recordName, true);
				
				byte[] data = new byte[recordData[id].length + 1];
				// The 127 prefix lets loadRecord tell real data from padding or cleared records.
				data[0] = 127;
				System.arraycopy(recordData[id], 0, data, 1, recordData[id].length);
	
				int count = store.getNumRecords();
				
				// Padding keeps slot id at record id + 1, e.g. id 2 in an empty store adds two
				// one-byte padding records, then the data as the third record.
				if( count <= id )
				{
					// pad missing records so the new one lands at the right index
					byte[] empty = new byte [] { 0x00 };  
					for(int i = count; i < id; i++ )
					{
						store.addRecord( empty , 0, 1);
					}
					store.addRecord( data , 0, data.length);
				}
				else
				{
					store.setRecord( id + 1, data, 0, data.length );
				}
				
				store.closeRecordStore();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			try { if( store != null ) store.closeRecordStore(); }
			catch( Exception ex ) { }
		}
	}
	
	//================================================================================================================
	// OPEN FILE PRIMITIVES
	//================================================================================================================
	
	public static final Image loadImage(String path)
	{
		if(path == null)
			return null;
		
		// Image.createImage resolves paths from the jar root, so a leading slash is added when
		// missing.
		if(!path.startsWith("/"))
			path = "/" + path;
		
		try
		{
			return Image.createImage(path);
		}
		catch(Exception e) {  e.printStackTrace(); }
		
		return null;
	}

	public static final Image decodeImage(byte[] encodedImage, byte[] dec, int step)
	{
		// find the position of the string following the magic word PLTE
		int stringPos = findChunkStart(encodedImage);
		
		return buildImage(encodedImage, dec, step, stringPos);
	}
	
	public static final int findChunkStart( byte[] encodedImage )
	{
		int stringPos = -1;
		
		// find the position of the string following the magic word PLTE
		int i;
		for(i = 0; i < encodedImage.length; i++)
		{
			// Looks for the bytes PLTE, the PNG palette chunk type, and returns the index just
			// after them, or -1 if they are absent.
			if(encodedImage[i] == 'P' && encodedImage[i + 1] == 'L' && encodedImage[i + 2] == 'T' && encodedImage[i + 3] == 'E')
			{
				stringPos = i + 4;
				break;
			}
		}		
		
		return stringPos;
	}
	
	public static final Image buildImage(byte[] encodedImage, byte[] dec, int step, int stringPos ) 
	{
		// dec[0] holds the number of palettes stored after it
		int xorLen = (dec.length - 1) / dec[0];
		
		for(int i = 0; i < xorLen; i++)
		{
			byte b = dec[i + xorLen * step + 1];
			// The slice overwrites the image bytes in place, so the caller's array is changed
			// before the image is built from it.
			encodedImage[stringPos + i] = b;
		}
		
		try
		{
			return Image.createImage(encodedImage, 0, encodedImage.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pass the path of an input stream and get a {@link DataInputStream} (with correct path processing)
	 * @param path
	 * @return
	 */
	public static final DataInputStream openStream(String path)
	{
		if(path != null)
		{
			if(!path.startsWith("/")) path = "/" + path;
			
			// A leading-slash path is resolved from the jar root by getResourceAsStream.
			try { return new DataInputStream(ResourceStore.class.getResourceAsStream(path)); }
			catch(Exception e) { e.printStackTrace(); }
		}
		
		return null;
	}
	
	/**
	 * Closes a stream whose reading failed; a null stream or a failing close is ignored.
	 */
	public static final void close(InputStream in)
	{
		try { if(in != null) in.close(); }
		catch(Exception e) { }
	}
	
	public static final byte[] readBytes(String path)
	{
		byte[] buf = null;
		InputStream is = null;
		try
		{
			is = openStream(path); 
			
			if( is != null )
			{
				
				buf = new byte[128];
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				int ch = 0;
				// Reads in 128-byte chunks until end of stream, then buf is replaced by the whole
				// contents; any read error returns null instead.
				while (  ( ch = is.read( buf) ) != -1 )
				{
					bytestream.write(buf, 0, ch);
				}
				buf = bytestream.toByteArray();
				is.close();
			}
		}
		catch(Exception e) {  close(is); return null; }
		
		return buf;
	}
}
