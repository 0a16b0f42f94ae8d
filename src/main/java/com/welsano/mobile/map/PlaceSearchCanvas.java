/*
 * Lets the user pick an entry from a fixed list, type a query, and browse places read from bundled
 * resource files, then hands control back to the map screen. screenMode 1 shows the list chosen by
 * setDataSet. Confirming an entry calls loadIndex, which reads that entry's prefix index, and
 * switches to screenMode 2. In that mode every query edit runs updateSearch. A two-character query
 * loads the records listed under that prefix, kept only if inside bounds. Longer queries filter
 * those loaded places by substring. List rows are laid out upward from the bottom navigation bar.
 */
package com.welsano.mobile.map;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PlaceSearchCanvas extends Canvas {
    private BitmapFontRenderer textRenderer;
    private Display display;
    /**
     * Shown again on back and confirm; its keyMapper, keyIcon and keyboardImage are also used for
     * key translation and drawing.
     */
    private MenuScreen parentScreen;
    
    /** Currently selected main category index */
    private int selectedIndex = 0;
    /** Currently pointed search result */
    private int resultCursor = 0;
    /** First visible category index */    
	private int scrollOffset = 0;
	/** First visible search result index*/
	private int resultScrollOffset = 0;

	/**Estimated height of list items*/
	private int rowHeight = 20;
	/**
	 * Leftover height after fitting whole rows between the title bar and the navigation bar; it is
	 * added to the title bar so the rows sit flush on the navigation bar.
	 */
	private int verticalPadding = 0;
	/**Number of visible rows in list*/
	private int visibleRows = 0;
	
	/**PlaceSearch screen mode*/
	public int screenMode = 1;
	
	/**
	 * The position in this list becomes selectedIndex, which picks the resource files
	 * /d/<index>-px.txt and /d/<index>.txt and is passed into each Place built.
	 */
	private String[] categoryNames = {
    		"استادیوم", "اورژانس", "ایستگاه مترو", "بیمارستان", "پایانه اتوبوسرانی", "تئاتر",
    		"داروخانه", "دفاتر شهرداری", "سینما", "فرهنگسرا", "کتابخانه", "کلینیک", "مرکز مذهبی",
    		"مرکز خرید", "موزه", "میدان تره بار"
    };
	/**
	 * Used when dataSet is 2; its entries' files are read from /e/ instead of /d/.
	 */
	private String[] streetNames = {"آزادراه", "بلوار", "خیابان", "کوچه", "بن بست", "پل", "میدان"};
	
	/**
	 * Whichever array setDataSet chose; list drawing, wrap-around, tap hit tests and the scrollbar
	 * all use its length.
	 */
	private String[] currentItems = categoryNames;
	/**
	 * Places loaded for the current two-character prefix that passed the bounds test. The array is
	 * sized to the number of index offsets, so trailing slots can be null.
	 */
	private Place[] allPlaces = new Place[0];
	/**
	 * Same length as allPlaces; matches are packed at the front and followed by nulls, which paint
	 * treats as the end of the list.
	 */
	private Place[] filteredPlaces = new Place[0];
	
	/**
	 * Count of the packed, non-null entries at the front of filteredPlaces; cursor wrap-around and
	 * the scrollbar thumb use it.
	 */
	private int resultCount = 0;
	
	/**User's search query*/
	private StringBuffer query = new StringBuffer("");
	/**
	 * Time and raw code of the last digit key. The same digit again within 1000 ms cycles the last
	 * typed letter instead of appending a new one.
	 */
	private long lastKeyTime = -1;
	private int lastKey = -1;
	/**
	 * Width of the scrollbar column at the left edge and height of its up and down buttons; taps
	 * with x up to this value go to the scrollbar rather than the list.
	 */
	private int scrollButtonSize = 18;
	
	/** up and down icons for scrollbar*/
	private Image upIcon;
	private Image downIcon;
	/** Virtual keypad visibility: [hidden(1), shown(2)]*/
	private byte keypadMode = 1;
	
	/**
	 * Side of one keypad cell; the pointer keypad is 12 by 4 cells, matching keypadLayout, so with
	 * 17 it is 204 by 68 pixels.
	 */
	private int keyCellSize = 17;
	private int keypadWidth = 12*keyCellSize;
	private int keypadHeight = 4*keyCellSize;
	/**
	 * keypadTop and keypadLeft are set on first paint so the keypad sits on the navigation bar and
	 * is centred horizontally.
	 */
	private int keypadTop = 0;
	private int keypadLeft = 0;
	
	/**
	 * A tapped cell's row and column index this table directly. Cells (0,11), (2,11) and (3,9) are
	 * handled as backspace, enter and space by pointerPressed, whatever label they hold here.
	 */
	public static String[][] keypadLayout = {
		{"پ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", " "},
		{"ض", "ص", "ث", "ق", "ف", "غ", "ع", "ه", "خ", "ح", "ج", "چ"},
		{"ش", "س", "ی", "ب", "ل", "ا", "ت", "ن", "م", "ک", "گ", " "},
		{"ظ", "ط", "ز", "ر", "ذ", "د", "ئ", "و", "آ", "_", "(", ")"}
	};
	
	/**Search results source: 1: categories, 2: streets*/
	private byte dataSet = 1;
	
	/**Search area boundaries [sx, sy, ex, ey]*/
	private int[] bounds = {0, 0, 0, 0};
	
	/**
	 * Filled by loadIndex. indexKeys holds two-character prefixes, and indexOffsets[i] holds the
	 * byte offsets, in the matching data file, of the records listed under indexKeys[i].
	 */
	private String[] indexKeys = null;
	private int[][] indexOffsets = null;
	/**
	 * Prefix whose records are currently in allPlaces; an empty value forces updateSearch to read
	 * the data file again.
	 */
	private String lastPrefix = "";
	
	/** debug **/
	private String statusMessage = "";
	
	private Image circleImage = null;
	/**
	 * Stores the collaborators and loads the three images from resources. If one load throws, the
	 * stack trace is printed and the images after it stay null.
	 */
	public PlaceSearchCanvas(MIDlet midlet, Display display, MenuScreen parentScreen, BitmapFontRenderer textRenderer) {
		this.display = display;
		this.parentScreen = parentScreen;
		this.textRenderer = textRenderer;
        try {
        	circleImage = Image.createImage("/circle.png");
            upIcon = Image.createImage("/icons/up.png");
            downIcon = Image.createImage("/icons/down.png");
		} catch (IOException e) {
			e.printStackTrace();
		}        
	}
	
	/**
	 * Switches the list source and filter bounds, then resets cursors and scroll offsets so old
	 * positions cannot index past a shorter list. For example, the category list has 16 entries
	 * and the street list 7. A value other than 1 or 2 keeps the previous list, while file reads
	 * treat it like 2.
	 */
	public final void setDataSet(byte dataset, int[] bounds) {
		dataSet = dataset;
		if(dataset == 1) {
			currentItems = categoryNames;
		}
		else if(dataset == 2) {
			currentItems = streetNames;
		}
		this.bounds = bounds;
		scrollOffset = 0;
		resultScrollOffset = 0;
		selectedIndex = 0;
		resultCursor = 0;
	}
	
	protected final void paint(Graphics gr) {
		// Layout example: font height 14 gives rowHeight 20; on a 250-pixel-high screen
		// verticalPadding is (250-40)%20 = 10 and visibleRows is (250-40-10)/20 = 10.
		if(visibleRows == 0) {
			rowHeight = textRenderer.getFontHeight() + 6;
			verticalPadding = (getHeight() - 2*rowHeight)%rowHeight;
			visibleRows = (getHeight() - 2*rowHeight - verticalPadding)/rowHeight;
			// Without pointer input the keypad area is sized for parentScreen.keyboardImage, which
			// drawKeypad shows instead of the cell grid.
			if(! hasPointerEvents()) {
				keypadWidth = 150;
				keypadHeight = 120;
				keypadTop = getHeight() - keypadHeight - rowHeight;
			}
			// Recomputed for both device kinds so the keypad's bottom edge meets the navigation
			// bar.
			keypadTop = getHeight() - keypadHeight - rowHeight;
			keypadLeft = (getWidth() - keypadWidth)/2;
		}
		gr.setColor(0xffffff);
		gr.fillRect(0, 0, getWidth(), getHeight());
				
		switch(screenMode) {
			case 1:
				/** main menu **/
				/**
				 * top = list title bar
				 * bottom = list navigation bar
				 */
				gr.setColor(0xffffff);
				gr.fillRect(0, getHeight() - rowHeight, getWidth(), rowHeight);
				gr.setColor(0xcccccc);
				gr.drawRect(0, getHeight() - rowHeight, getWidth(), rowHeight);
				textRenderer.drawText("بعدی", getWidth()-10, getHeight()-textRenderer.getFontHeight()-3, Graphics.RIGHT|Graphics.TOP, gr);
				textRenderer.drawText("بازگشت", 10, getHeight()-textRenderer.getFontHeight()-3, Graphics.LEFT|Graphics.TOP, gr);
				
				/** draw list title **/
				StringBuffer title = new StringBuffer("موضوع");
				int titleWidth = textRenderer.getTextWidth(title.toString());
				textRenderer.drawText(title.toString(), (getWidth()-titleWidth)/2, (verticalPadding+3)/2, Graphics.LEFT|Graphics.TOP, gr);
				gr.setColor(0xcccccc);
				gr.drawLine(0, rowHeight + verticalPadding, getWidth(), rowHeight + verticalPadding);
				
				// The highlight is drawn only when the selected row is scrolled into view. Row i
				// on screen starts at height-(visibleRows-i+1)*rowHeight. With the numbers above,
				// row 0 starts at 30 (just under the title bar) and row 9 at 210 (just above the
				// navigation bar at 230).
				if(selectedIndex >= scrollOffset && selectedIndex < (scrollOffset+visibleRows)) {
					gr.setColor(0xff9533);
					gr.fillRect(0, getHeight()-((visibleRows - (selectedIndex-scrollOffset) + 1)*rowHeight), getWidth(), rowHeight);
					gr.setColor(0x686868);
					gr.drawRect(0, getHeight()-((visibleRows - (selectedIndex-scrollOffset) + 1)*rowHeight), getWidth(), rowHeight);
				}
				// Lists shorter than the visible area draw only their own entries, so
				// scrollOffset+i stays inside the array.
				int actualVisibleItems = (visibleRows < currentItems.length) ? visibleRows:currentItems.length;				
				for(int i=0; i<actualVisibleItems; i++) {
					textRenderer.drawText(currentItems[scrollOffset + i], getWidth()-25, getHeight()-((visibleRows - i + 1)*rowHeight)+4, Graphics.RIGHT|Graphics.TOP, gr);
        			// The bullet image sits in the 20 pixels right of the text, which is
        			// right-aligned at width-25.
        			gr.drawImage(circleImage, getWidth()-20, (getHeight()-((visibleRows - i + 1)*rowHeight))+6, Graphics.TOP|Graphics.LEFT);
				}
				drawScrollbar(gr);
			break;
			case 2:
				/** search form **/
				gr.setColor(0);
				// The key icon at the left of the title bar is the tap target that toggles the
				// keypad in pointerPressed.
				gr.drawImage(parentScreen.keyIcon, 4, (verticalPadding+2)/2 -1, Graphics.TOP|Graphics.LEFT);
				gr.drawRect(38, (verticalPadding+2)/2, getWidth()-40, rowHeight);
				// The label beside the icon differs by device; on keypad-only devices it shows
				// "#", the key that toggles the keypad in keyPressed.
				if(hasPointerEvents()) {
					textRenderer.drawText("اب", 10, (verticalPadding+2)/2 + 5, Graphics.LEFT|Graphics.TOP, gr);
				}
				else {
					textRenderer.drawText("#", 15, (verticalPadding+2)/2 + 5, Graphics.LEFT|Graphics.TOP, gr);
				}
				gr.setColor(0xcccccc);
				gr.drawLine(0, rowHeight + verticalPadding, getWidth(), rowHeight + verticalPadding);

				/** search results: list navigation bar **/
				gr.setColor(0xffffff);
				gr.fillRect(0, getHeight() - rowHeight, getWidth(), rowHeight);
				gr.setColor(0xcccccc);
				gr.drawRect(0, getHeight() - rowHeight, getWidth(), rowHeight);
				textRenderer.drawText("جستجو", getWidth()-10, getHeight()-textRenderer.getFontHeight()-3, Graphics.RIGHT|Graphics.TOP, gr);
				textRenderer.drawText("بازگشت", 10, getHeight()-textRenderer.getFontHeight()-3, Graphics.LEFT|Graphics.TOP, gr);

				/** draw search terms **/
				title = new StringBuffer().append(query).append("_");
				// The query is drawn right-aligned with a trailing underscore as a text cursor.
				textRenderer.drawText(title.toString(), getWidth()-3, (10 + verticalPadding)/2, Graphics.RIGHT|Graphics.TOP, gr);
				
				// A null first slot means there are no matches, so the result rows and highlight
				// are skipped.
				if(filteredPlaces.length > 0 && filteredPlaces[0] != null) {
					// draw selected item
					if(resultCursor >= resultScrollOffset && resultCursor < (resultScrollOffset+visibleRows)) {
						gr.setColor(0xff9533);
						gr.fillRect(0, getHeight()-((visibleRows - (resultCursor-resultScrollOffset) + 1)*rowHeight), getWidth(), rowHeight);
						gr.setColor(0x686868);
						gr.drawRect(0, getHeight()-((visibleRows - (resultCursor-resultScrollOffset) + 1)*rowHeight), getWidth(), rowHeight);
					}
					for(int i=0; i<visibleRows; i++) {
						// Stops at the array end and skips null slots, so lists shorter than the
						// screen draw only their entries.
						if(i == filteredPlaces.length) {
							break;
						}
						if(filteredPlaces[resultScrollOffset+i] != null) {
							textRenderer.drawText(filteredPlaces[resultScrollOffset+i].getName(), getWidth()-5, getHeight()-((visibleRows - i + 1)*rowHeight)+4, Graphics.RIGHT|Graphics.TOP, gr);
						}
					}
				}
				drawScrollbar(gr);
				// The keypad is painted after the results so it covers the lower result rows while
				// shown.
				if(keypadMode == 2) {
					drawKeypad(gr);
				}
			break;
		}
		gr.setColor(0x000000);
		gr.drawRect(0, 0, getWidth(), getHeight());
		// The status text is drawn on every paint in both modes; loadIndex puts exception messages
		// here.
		gr.drawString(statusMessage, 20, 20, Graphics.TOP|Graphics.LEFT);		
	}
	
	/**
	 * The translated code kc drives navigation. In mode 2 the raw keyCode is checked first for
	 * text entry, and kc is consulted only when no text rule matched.
	 */
	protected final void keyPressed(int keyCode) {

		int kc = parentScreen.keyMapper.translateKeyCode(keyCode);
		
		
		switch(screenMode) {
			case 1:
				switch(kc) {
					case -202:
					case 225:
					/** Next */
						loadIndex();
						screenMode = 2;
					break;
					
					case 221:
						// Moving up from the first entry wraps to the last and, when the list is
						// longer than the rows, scrolls to the final page. With 16 entries and 10
						// rows, index 0 becomes 15 and scrollOffset becomes 6.
						selectedIndex = (selectedIndex-1>=0)?selectedIndex-1:(currentItems.length-1);
						if(selectedIndex == (currentItems.length-1)) {
							if(currentItems.length > visibleRows) {
								scrollOffset = currentItems.length-visibleRows;
							}
						}
						else if(selectedIndex < scrollOffset) {
							scrollOffset--;
						}
					break;
					
					case 222:
						// Moving down from the last entry wraps to 0 and scrolls back to the top.
						selectedIndex = (selectedIndex+1 < currentItems.length)?selectedIndex+1:0;
						if(selectedIndex == 0) {
							
							scrollOffset = 0;
						}
						else if(selectedIndex >= scrollOffset + visibleRows) {
							scrollOffset++;
						}
					break;
				
					case -201:
						/** Back */
						display.setCurrent(parentScreen);
						// switchScreen is called after making the parent current, with 0 for back
						// and 8 for confirming a result.
						parentScreen.switchScreen(0);
					break;
				}
			break;
			
			case 2:
				
				// KEY_NUM0 to KEY_NUM9 are the digit keys '0' to '9', used for multi-tap text entry.
				if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
					// Check for repeated key
					long currentTime = new Date().getTime();
					if((currentTime - lastKeyTime) < 1000) {
						if(lastKey == keyCode && query.length() > 0) { // same key is pressed
							// update latest character typed
							int charIndex = BitmapFontRenderer.indexOfChar(query.charAt(query.length()-1));
							if(charIndex == 5) {
								charIndex = 0;
							}
							else if(charIndex == 9) {
								charIndex = 6;
							}
							else if(charIndex ==14) {
								charIndex = 10;
							}
							else if(charIndex ==18) {
								charIndex = 15;
							}
							else if(charIndex ==22) {
								charIndex = 19;
							}
							else if(charIndex ==27) {
								charIndex = 23;
							}
							else if(charIndex ==31) {
								charIndex = 28;
							}
							else if(charIndex ==33) {
								charIndex = 32;
							}
							else if(charIndex < 33) {
								charIndex++;
							}

							if(charIndex == 26) {
								charIndex++;
							}
							query.setCharAt(query.length()-1, (char) BitmapFontRenderer.charTable[charIndex]);
						}
						else { // new key pressed
							appendKeyLetter(keyCode);
						}
					}
					else {
						appendKeyLetter(keyCode);
					}
					// The timestamp is taken after the edit, so each press restarts the 1000 ms
					// window.
					lastKey = keyCode;
					lastKeyTime = new Date().getTime();
					updateSearch();
				}
				else if((keyCode >= 65 && keyCode <= 90) || (keyCode >= 97 && keyCode <= 122)) {
					// Latin letter codes, both cases, are mapped through MenuScreen.toPersianKey
					// and appended.
					query = query.append((char)MenuScreen.toPersianKey(keyCode));
					updateSearch();
				}
				else if(keyCode == 13) {
					// resultCursor -1 means there is nothing to select, so confirm is ignored.
					// Otherwise screenMode is reset so the next visit opens on the list.
					if(resultCursor != -1) {
						screenMode = 1;
						display.setCurrent(parentScreen);
						parentScreen.switchScreen(8);
					}
				}
				else if(keyCode == 32) {
					query = query.append(' ');
					updateSearch();
				}
				else if(keyCode == -8) {
					if(query.length() > 0) {
						query = query.deleteCharAt(query.length()-1);
						updateSearch();
					}
				}
				else if(keyCode == KEY_POUND) {
					// KEY_POUND is '#', which shows or hides the keypad without changing the query.
					if(keypadMode == 1) {
						keypadMode = 2;
					}
					else {
						keypadMode = 1;
					}
					repaint();
					serviceRepaints();
				}
				else {
					switch(kc) {
						case -204:
							if(query.length() > 0) {
								query = query.deleteCharAt(query.length()-1);
								updateSearch();
							}
						break;
						
						case -202:
							if(resultCursor != -1) {
								screenMode = 1;
								display.setCurrent(parentScreen);
								parentScreen.switchScreen(8);
							}
						break;
						
						// Back returns to the list but keeps the query; loadIndex clears it when
						// the form is entered again.
						case -201:
							/** Back */
							screenMode = 1;
						break;
						
						case 221:
							// Result navigation is skipped while there are no results. Wrapping to
							// the last result scrolls only when there are more results than
							// visible rows.
							if(resultCursor != -1) {
								resultCursor = (resultCursor-1>=0)?resultCursor-1:(resultCount-1);
								if(resultCursor == (resultCount-1)) {
									if(resultCount > visibleRows) {
										resultScrollOffset = resultCount-visibleRows;
									}
								}
								else if(resultCursor < resultScrollOffset) {
									resultScrollOffset--;
								}
							}
						break;
						
						case 222:
							if(resultCursor != -1) {
								resultCursor = (resultCursor+1 < resultCount)?resultCursor+1:0;
								if(resultCursor == 0) {
									resultScrollOffset = 0;
								}
								else if(resultCursor >= resultScrollOffset + visibleRows) {
									resultScrollOffset++;
								}
							}
						break;
						
						case 224:
							if(query.length() > 0) {
								query = query.deleteCharAt(query.length()-1);
								updateSearch();
							}
						break;
						
						case 225:
							if(resultCursor != -1) {
								screenMode = 1;
								display.setCurrent(parentScreen);
								parentScreen.switchScreen(8);
							}
						break;
					} // end inner switch
				} // end if
			break;
		}
        // Every key repaints, including those that have just made the parent screen current.
        repaint();
        serviceRepaints();
	}
	
	/**
	 * Reads the index file, which holds an int entry count and then, per entry, two chars of
	 * prefix, an int offset count and that many int offsets. A failure stores the exception
	 * message for paint. Results and query are always cleared afterwards.
	 */
	private void loadIndex() {
		try {
			InputStream is_index = null;
			if(dataSet == 1) {
				is_index = getClass().getResourceAsStream("/d/"+selectedIndex+"-px.txt");
			}
			else {
				is_index = getClass().getResourceAsStream("/e/"+selectedIndex+"-px.txt");
			}
			
			DataInputStream dis_index = new DataInputStream(is_index);
			int indexCount = dis_index.readInt();
			
			indexKeys = new String[indexCount];
			indexOffsets = new int[indexCount][];
				
			for(int i=0; i<indexCount; i++) {
				int sameCharOffsets = 0;
				char[] prefixChars = new char[2];
				prefixChars[0] = dis_index.readChar();
				prefixChars[1] = dis_index.readChar();
				String prefix = new String(prefixChars);
				indexKeys[i] = prefix;
				sameCharOffsets = dis_index.readInt();
				indexOffsets[i] = new int[sameCharOffsets];
				for(int j=0; j<sameCharOffsets; j++) {
					indexOffsets[i][j] = dis_index.readInt();
				}
			}
			dis_index.close();
			is_index.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			statusMessage = e.getMessage();
		}
		// clear previous results
		allPlaces = new Place[0];
		filteredPlaces = new Place[0];
		resultCount = 0; 
		lastPrefix = "";
		
		// allPlaces was just emptied, so this always sets resultCursor to -1.
		if(allPlaces.length == 0) {
			resultCursor = -1;
		}
		else {
			resultCursor = 0;
			resultScrollOffset = 0;
		}
		lastPrefix = "";

		query = new StringBuffer();
		updateSearch();
	}
	
	/**
	 * Expects resultCursor to index a non-null entry of filteredPlaces; the confirm paths only
	 * proceed when it is not -1. A selected place at (0,0) returns the whole allPlaces array,
	 * otherwise a one-element array holding that place.
	 */
	public final Place[] getSelectedPlaces() {
		if((filteredPlaces[resultCursor].getX() == 0) && (filteredPlaces[resultCursor].getY() == 0)) {
			return allPlaces;
		}
		else {
			Place[] a = new Place[1];
			a[0] = filteredPlaces[resultCursor];
			return a;
		}
	}
	
	/**
	 * First tap of a digit appends the first letter of that key's group; 0 appends a space, and 1
	 * (code 49) appends nothing.
	 */
	private void appendKeyLetter(int keyCode) {
		switch(keyCode) {
			case KEY_NUM0:
				query = query.append(' ');
				break;
			case KEY_NUM2:
				query = query.append('ج');
				break;
			case KEY_NUM3:
				query = query.append('ا');
				break;
			case KEY_NUM4:
				query = query.append('ط');
				break;
			case KEY_NUM5:
				query = query.append('س');
				break;
			case KEY_NUM6:
				query = query.append('د');
				break;
			case KEY_NUM7:
				query = query.append('ه');
				break;
			case KEY_NUM8:
				query = query.append('ل');
				break;
			case KEY_NUM9:
				query = query.append('ف');
				break;
		}
	}
	
	/**
	 * Picks a path by query length. Under 2 characters, results are cleared. At exactly 2, records
	 * for that prefix are loaded from the data file. Over 2, the loaded places are filtered by
	 * substring.
	 */
	private void updateSearch() {
		// should get allPlaces from an index file
		int counter = 0;
		String term = query.toString();
		if(term.length() < 2) {
			allPlaces = new Place[0];
			filteredPlaces = new Place[0];
			resultCount = 0;
			resultCursor = -1;
			lastPrefix = "";
			return;
		}
		else if(term.length() > 2) {
			// filter PlaceSearch by term
			resultCount = 0;
			resultCursor = -1;
			// Both the cursor and the offset are set back to 0 below whenever at least one place
			// matches.
			resultScrollOffset = -1;
			int matchCount = 0;
			for(int i=0; i<allPlaces.length; i++) {
				// The match may occur anywhere in the name, but only places already loaded for the
				// first two characters are searched.
				if(allPlaces[i] != null && allPlaces[i].getName().indexOf(term) >= 0) {
					filteredPlaces[matchCount++] = allPlaces[i];
					resultCount++;
				}
			}
			// Stale entries after the matches are cleared so paint and scrolling stop at the first
			// null.
			for(int i=matchCount; i<filteredPlaces.length; i++) {
				filteredPlaces[i] = null;
			}
			if(matchCount == 0) {
				resultCursor = -1;
			}
			else {
				resultCursor = 0;
				resultScrollOffset = 0;
			}
		}
		else if(term.length() == 2) {
			// With a two-character term, indexOf(lastPrefix)==0 means the term equals the loaded
			// prefix. Deleting back to that prefix restores the full list from allPlaces without
			// reading the file.
			if(lastPrefix.length() == 0 || term.indexOf(lastPrefix) != 0) {
				// load new index object from file: allPlaces, filteredPlaces
				String prefix = term.substring(0, 2);
				InputStream is = null;
				try {
					if(dataSet == 1) {
						is = getClass().getResourceAsStream("/d/"+selectedIndex+".txt");
					}
					else {
						is = getClass().getResourceAsStream("/e/"+selectedIndex+".txt");
					}
					DataInputStream dis = new DataInputStream(is);
					lastPrefix = prefix;
					int sameCharOffsets = 0;
					int prefixOffset = 0, nameLength = 0;
					int x = 0, y=0;
					int readOffset = 0;
					// A prefix absent from the index empties the results.
					int fileIndex = indexOfKey(prefix);
					if(fileIndex == -1) {
						allPlaces = new Place[0];
						filteredPlaces = new Place[0];
						resultCount = 0;
						resultCursor = -1;
						dis.close();
						is.close();
						return;
					}
					sameCharOffsets = indexOffsets[fileIndex].length;
					Place[] tmp = new Place[sameCharOffsets];
					counter = 0;
					for(int j=0; j<indexOffsets[fileIndex].length; j++) {
						prefixOffset = indexOffsets[fileIndex][j];
						// Skips relative to readOffset, the bytes consumed so far, so offsets must
						// be ascending. For example, offsets 0 and 30 with a 5-character first
						// name make that record 22 bytes, so the second skip is 8.
						dis.skipBytes(prefixOffset - readOffset);
						nameLength = dis.readInt();
						StringBuffer sb = new StringBuffer();
						for(int k=0; k<nameLength; k++) {
							sb.append(dis.readChar());
						}
						x = dis.readInt();
						y = dis.readInt();
						// record size: name length + x + y (4 bytes each) + 2 bytes per char
						readOffset += prefixOffset - readOffset + 12 + nameLength*2;
						// The bounds test is strict on all four sides, so a point on an edge is
						// dropped; null bounds keeps every record.
						if(bounds != null) {
							if(x < bounds[2] && x > bounds[0] && y < bounds[3] && y > bounds[1]) {
								tmp[counter] = new Place(sb.toString(), x, y, selectedIndex);
								counter++;
							}
						}
						else {
							tmp[counter] = new Place(sb.toString(), x, y, selectedIndex);
							counter++;
						}
					}
					// Both arrays are sized to the index offset count, not to the kept count, so
					// places dropped by bounds leave null slots at the end.
					allPlaces = new Place[indexOffsets[fileIndex].length];
					filteredPlaces = new Place[indexOffsets[fileIndex].length];
					resultCount = 0;
					for(int i=0; i<counter; i++) {
						if(tmp[i] == null) {
							break;
						}
						allPlaces[i] = tmp[i];
						filteredPlaces[i] = allPlaces[i];
						resultCount++;
					}
					if(counter > 0) {
						resultCursor = 0;
						resultScrollOffset = 0;
					}
					else {
						resultCursor = -1;
					}
					dis.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// The prefix already loaded is copied back whole into filteredPlaces, undoing a
				// longer query's filtering.
				resultCount = 0;
				resultCursor = 0;
				resultScrollOffset = 0;
				lastPrefix = term.substring(0, 2);
				// load last allPlaces -> filteredPlaces
				for(int i=0; i<allPlaces.length; i++) {
					filteredPlaces[i] = allPlaces[i];
					if(allPlaces[i] != null) {
						resultCount++;
					}
				}
				if(resultCount == 0) {
					resultCursor = -1;
				}				
			}
		}
	}

	protected final void pointerPressed(int x, int y) {
		switch(screenMode) {
			case 1:
				// top = list title bar
				// bottom = list navigation bar
				if(y > rowHeight + verticalPadding && y < getHeight()-(textRenderer.getFontHeight()+3)) {
					// check sideMenuButtons
					if(x > scrollButtonSize) {
						// Tap row is (y - top)/rowHeight plus scrollOffset. With top 30 and
						// rowHeight 20, y=75 gives 2+scrollOffset. A tap below the last entry is
						// ignored.
						int tappedIndex = ((y - (rowHeight + verticalPadding))/rowHeight) + scrollOffset;
						if(tappedIndex >= currentItems.length) {
							return;
						}
						selectedIndex = tappedIndex;
						repaint();
						serviceRepaints();
						// Paints the highlight and waits 100 ms so the tapped row is seen before
						// the form opens.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						loadIndex();
						screenMode = 2;
						repaint();
						serviceRepaints();
					}
					else {
						// check scrollbuttons
						int top = rowHeight + verticalPadding;
						int limit = visibleRows*rowHeight;
						// The top and bottom scrollButtonSize pixels of the scrollbar column act
						// as scroll buttons; scrolling stops at either end of the list.
						if(y > top && y < top + scrollButtonSize) {
							if(scrollOffset-1 >= 0) {
								scrollOffset--;
							}
						}
						else if(y > top + limit - scrollButtonSize && y < top + limit) {
							if(scrollOffset+visibleRows < currentItems.length) {
								scrollOffset++;
							}
						}
						repaint();
						serviceRepaints();
					}
				}
				else if(y > getHeight()-(textRenderer.getFontHeight()+3)) {
					// check navigation buttons: [next, back]
					if(x > getWidth()-textRenderer.getTextWidth("بعدی")-10) {
						// next button is pressed
						screenMode = 2;
						loadIndex();
						repaint();
						serviceRepaints();
					}
					else if(x < textRenderer.getTextWidth("بازگشت")+10) {
						// back button is pressed
						display.setCurrent(parentScreen);
						parentScreen.switchScreen(0);
					}
				}
			break;
			case 2:
				// A tap on the key icon area in the title bar toggles the keypad.
				if(y > (verticalPadding+2)/2 -1 && y < rowHeight + verticalPadding) {
					//search input edit box
					if(x < 4 + parentScreen.keyIcon.getWidth()) {
						if(keypadMode == 1) {
							keypadMode = 2;
						}
						else {
							keypadMode = 1;
						}
						repaint();
						serviceRepaints();
					}
				}
				else if(y > getHeight()-(textRenderer.getFontHeight()+3)) {
					// check navigation buttons: [search, back]
					if(x > getWidth()-textRenderer.getTextWidth("جستجو")-10) {
						// search button is pressed
						if(resultCursor >= 0) {
							display.setCurrent(parentScreen);
							parentScreen.switchScreen(8);
						}
					}
					else if(x < textRenderer.getTextWidth("بازگشت")+10) {
						// back button is pressed
						screenMode = 1;
						repaint();
						serviceRepaints();
					}
				}
				else {
					// results list or virtual keyboard
					switch(keypadMode) {
					case 1:
						if(resultCursor != -1) {
							if(y > rowHeight + verticalPadding && y < getHeight()-(textRenderer.getFontHeight()+3)) {
								// check sideMenuButtons
								if(x > scrollButtonSize) {
									// A tap below the last result is ignored.
									int tappedIndex = ((y - (rowHeight + verticalPadding))/rowHeight) + resultScrollOffset;
									if(tappedIndex >= resultCount) {
										return;
									}
									resultCursor = tappedIndex;
									repaint();
									serviceRepaints();
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									screenMode = 1;
									display.setCurrent(parentScreen);
									parentScreen.switchScreen(8);
								}
								else {
									// check scrollbuttons
									int top = rowHeight + verticalPadding;
									int limit = visibleRows*rowHeight;
									if(y > top && y < top + scrollButtonSize) {
										if(resultScrollOffset-1 >= 0) {
											resultScrollOffset--;
										}
									}
									else if(y > top + limit - scrollButtonSize && y < top + limit) {
										// Scrolling down is limited by allPlaces.length, which
										// counts null slots too.
										if(resultScrollOffset+visibleRows < allPlaces.length) {
											resultScrollOffset++;
										}
									}
									repaint();
									serviceRepaints();
								}
								
							}
						}
					break;
					case 2:
						if(y > keypadTop) {
							// Cell from tap position. With keypadLeft 18 and keyCellSize 17, x=60
							// gives column 42/17 = 2.
							int rowIndex = (y - keypadTop)/keyCellSize;
							int colIndex = (x - keypadLeft)/keyCellSize;
							// Taps left of the grid or below its last row are ignored.
							if(x >= keypadLeft && rowIndex < keypadLayout.length && colIndex < keypadLayout[rowIndex].length) {
								if(rowIndex == 0 && colIndex == 11) {
									// backspace clicked
									if(query.length() > 0) { query = query.deleteCharAt(query.length()-1); }
								}
								else if(rowIndex == 2 && colIndex == 11) {
									// Enter clicked
									if(resultCursor != -1) {
										screenMode = 1;
										display.setCurrent(parentScreen);
										parentScreen.switchScreen(8);
									}
								}
								else if(rowIndex == 3 && colIndex == 9) {
									// Space clicked
									query.append(" ");
								}
								else {
									// normal key clicked
									query.append(keypadLayout[rowIndex][colIndex]);
								}
								// Every keypad edit reruns the search, including the enter cell
								// after it has returned to the parent.
								updateSearch();
								repaint();
								serviceRepaints();
							}
						}
						else if(y > rowHeight + verticalPadding) {
							// results list
							if(x > scrollButtonSize) {
								// A tap below the last result, or with no results, is ignored.
								int tappedIndex = ((y - (rowHeight + verticalPadding))/rowHeight) + resultScrollOffset;
								if(resultCursor == -1 || tappedIndex >= resultCount) {
									return;
								}
								resultCursor = tappedIndex;
								repaint();
								serviceRepaints();
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								screenMode = 1;
								display.setCurrent(parentScreen);
								parentScreen.switchScreen(8);
							}
						}
	
					break;
				}
			}
	
		}
	}
	
	/**
	 * A held key behaves as repeated presses, so multi-tap cycling and list movement repeat too.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
	
	/**
	 * Thumb height is the track between the buttons divided by visibleRows. Its offset is scaled
	 * from the scroll position. With 10 rows of 20 pixels, limit is 200, thumbHeight is 164/10 =
	 * 16 and maxRange is 146. With 16 entries and scrollOffset 3, the thumb moves down 3*146/6 =
	 * 73.
	 */
	private void drawScrollbar(Graphics g) {
		int top = rowHeight + verticalPadding;
		int limit = visibleRows*rowHeight;
		int thumbHeight = (limit - 2*scrollButtonSize)/visibleRows;
		int thumbTop = top + scrollButtonSize + 1;
		int maxRange = limit - 2*scrollButtonSize - thumbHeight - 2;
		
		switch(screenMode) {
		case 1:
			// In both modes the thumb moves only when entries outnumber visible rows; otherwise it
			// stays at the top.
			if(currentItems.length > visibleRows)
				thumbTop += scrollOffset * maxRange/(currentItems.length-visibleRows);
		break;
		case 2:
			if(resultCount > visibleRows)
				thumbTop += resultScrollOffset * maxRange/(resultCount-visibleRows);
		break;
		}
		/** Draw Scrollbar **/
		// draw scrollbar background
		g.setColor(0xffffff);
		g.fillRect(1, top, scrollButtonSize, limit);
		g.setColor(0x646464);
		g.drawRect(1, top, scrollButtonSize, limit);
		g.setColor(0xdcdcdc);
		g.fillRect(1, top + scrollButtonSize+1, scrollButtonSize, limit - 2*scrollButtonSize - 1);
		// draw large up button
		g.setColor(0x646464);
		g.drawRect(1, top, scrollButtonSize, scrollButtonSize);
		g.drawImage(upIcon, 2, top + 2, Graphics.LEFT|Graphics.TOP);
		// draw large down button
		g.drawRect(1, top+limit-scrollButtonSize, scrollButtonSize, scrollButtonSize);
		g.drawImage(downIcon, 2, top+limit-scrollButtonSize + 2, Graphics.LEFT|Graphics.TOP);
		// draw thumb
		g.setColor(0xffffff);
		g.fillRect(1, thumbTop, scrollButtonSize - 1, thumbHeight);
		g.setColor(0x969696);
		g.drawRect(1, thumbTop, scrollButtonSize - 1, thumbHeight);
	}
	
	/**
	 * Pointer devices get a drawn grid from keypadLayout in font type 1, with arrows painted over
	 * the backspace and enter cells; font type 2 is set again afterwards. Other devices get
	 * parentScreen.keyboardImage centred above the navigation bar.
	 */
	private void drawKeypad(Graphics g) {
		if(hasPointerEvents()) {
			g.setColor(234, 234, 234);
			g.fillRect(0, keypadTop, getWidth(), keypadHeight);
			g.setColor(184, 184, 184);
			textRenderer.setFontType((byte) 1);
			for(int i=0; i<keypadLayout.length; i++) {
				for(int j=0; j<keypadLayout[i].length; j++) {
					g.drawRect(keypadLeft + j*keyCellSize, keypadTop + i*keyCellSize, keyCellSize, keyCellSize);
					// Right-aligns each label at the cell's right edge minus half the free space,
					// centring it. For example, a 7-pixel label in a 17-pixel cell ends 5 pixels
					// left of the edge.
					textRenderer.drawText(keypadLayout[i][j], keypadLeft + (j+1)*keyCellSize - (keyCellSize - textRenderer.getTextWidth(keypadLayout[i][j]))/2, keypadTop + i*keyCellSize, Graphics.RIGHT|Graphics.TOP, g);
				}
			}
			
			textRenderer.setFontType((byte) 2);
			g.setColor(0, 0, 0);
			// draw back arrow in first row
			g.fillRect(keypadLeft + 11*keyCellSize + keyCellSize/2, keypadTop + keyCellSize/2 - 1, 6, 5);
			g.fillTriangle(keypadLeft + 11*keyCellSize + keyCellSize/5, keypadTop + keyCellSize/2 + 1,
					keypadLeft + 11*keyCellSize + keyCellSize/2, keypadTop + keyCellSize/2 - 4,
					keypadLeft + 11*keyCellSize + keyCellSize/2, keypadTop + keyCellSize/2 + 6);
			// draw Enter arrow in third row
			g.fillRect(keypadLeft + 11*keyCellSize + keyCellSize/2 + 3, keypadTop + 5*keyCellSize/2 - 5, 3, 5);
			g.fillRect(keypadLeft + 11*keyCellSize + keyCellSize/2, keypadTop + 5*keyCellSize/2 - 1, 6, 5);
			g.fillTriangle(keypadLeft + 11*keyCellSize + keyCellSize/5, keypadTop + 5*keyCellSize/2+1,
					keypadLeft + 11*keyCellSize + keyCellSize/2, keypadTop + 5*keyCellSize/2 - 4,
					keypadLeft + 11*keyCellSize + keyCellSize/2, keypadTop + 5*keyCellSize/2 + 6);
			
			g.drawRect(0, keypadTop, getWidth(), keypadHeight);
		}
		else {
			g.drawImage(parentScreen.keyboardImage, (getWidth()-parentScreen.keyboardImage.getWidth())/2, getHeight() - parentScreen.keyboardImage.getHeight() - rowHeight, Graphics.LEFT|Graphics.TOP);
		}
	}
	
	/**
	 * Searches the index keys for the specified key and returns its index number or -1 if it's not found
	 * @param key
	 * @return index number or -1 for not found
	 */
	private int indexOfKey(String key) {
		// Linear scan that returns the first equal key; indexKeys must already be filled by
		// loadIndex.
		int foundAt = -1;
		for(int i=0; i<indexKeys.length; i++) {
			if(indexKeys[i].equals(key)) {
				foundAt = i;
				break;
			}
		}
		return foundAt;
	}
	
	
}
