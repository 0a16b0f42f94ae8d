/*
 * Shows the places saved in the "myplaces" record store as a scrolling list, with a title row, a
 * bottom soft-key bar, a scrollbar on the left and a two-entry popup menu. loadPlaces fills the
 * parallel placeNames and recordIds arrays, and paint draws them starting from scrollOffset. In
 * mode 1, keyPressed and pointerPressed move the selection or scroll; in mode 2 they drive the
 * popup. Opening a place calls loadPlace to read its coordinates into selectedX and selectedY,
 * then hands the display back to the MenuScreen and switches it to screen 8; getSelectedPlace
 * builds a Place from those values.
 */
package com.welsano.mobile.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PlaceListCanvas extends Canvas
{
  private Display display;
  private MenuScreen menu;
  private BitmapFontRenderer textRenderer;

  /**
   * Index into placeNames of the highlighted row, or -1 when the store holds no records; the
   * handlers test for -1 before opening a place.
   */
  private int selectedIndex = 0;
  /**
   * The scroll code keeps this between 0 and placeNames.length - visibleRows whenever the list is
   * longer than the window.
   */
  private int scrollOffset = 0; //scroll offset based on first line visible
  /**
   * Starts at 20, but paint replaces it with font height plus 6 the first time it measures the
   * screen.
   */
  private int rowHeight = 20; //row height of each item in the canvas
  /**
   * Pixels left over after dividing the list area into whole rows; paint adds them to the title
   * row so the rows sit flush against the bottom bar.
   */
  private int remainder = 0;
  /**
   * Zero means not yet measured, which makes paint compute the layout on its first call; it stays
   * fixed afterwards.
   */
  private int visibleRows = 0;
  /**
   * Parallel to recordIds: entry i is the name stored in the record whose id is recordIds[i].
   */
  private String[] placeNames = null;
  private int[] recordIds = null;
  
  /**
   * Coordinates from the latest loadPlace call; they match the highlighted row only once that
   * place has been opened.
   */
  private int selectedX = 0, selectedY = 0;

  private int scrollbarWidth = 18; 
  private Image downIcon, upIcon, placeIcon = null;
  
  /**
   * 1 while the list has focus, 2 while the popup menu is open.
   */
  private int mode = 1;
  /**
   * handleMenuAction deletes the selected record when the chosen entry is the second one, and
   * opens the place for any other entry.
   */
  private String[] menuItems = new String[] { "نمایش", "حذف"};
  /**
   * Index of the highlighted popup entry; it is not reset when the menu closes, so the popup
   * reopens on the last entry used.
   */
  private byte menuIndex;
  private String errorMessage = "";

  // constructor
  /**
   * Creates a new place list canvas.
   *
   * @param display Display object
   */
  public PlaceListCanvas(MIDlet midlet, Display display, MenuScreen menu, BitmapFontRenderer textRenderer){
    this.display = display;
    this.menu = menu;
    this.textRenderer = textRenderer;
    
    // The icons load in the order shown, and an IOException skips every image after the one that
    // failed.
    loadPlaces();
    try
    {
  	  placeIcon = Image.createImage("/icons/place.png");
  	  upIcon =  Image.createImage("/icons/up.png");
  	  downIcon =  Image.createImage("/icons/down.png");
    }
    catch(IOException e)
    {
  	  e.printStackTrace();
  	  errorMessage = e.getMessage();
    }
  }// constructor

  protected final void paint (final Graphics g){
    // The layout is measured once, on the first paint. Example: font height 14 and screen height
    // 310 give rowHeight 20, remainder (310 - 40) % 20 = 10 and visibleRows 260 / 20 = 13, leaving
    // one row each for the title and the bottom bar.
    if(this.visibleRows == 0)
    {
    	this.rowHeight = this.textRenderer.getFontHeight() + 6;
        remainder = ( getHeight() - 2 * rowHeight ) % rowHeight;
        this.visibleRows = (getHeight() - 2 * rowHeight - remainder ) / rowHeight;
    }
    
    // Background
    g.setColor( 255,255,255); // white
    g.fillRect(0,0,getWidth(), getHeight());

    // Bottom Bar
    g.setColor( 255, 255, 255 ); // white
    g.fillRect( 0, getHeight() - rowHeight, getWidth(), rowHeight);
  	
  	g.setColor(204, 204, 204);
  	g.drawRect( 0, getHeight() - rowHeight, getWidth(), rowHeight);

  	this.textRenderer.drawText("منو", getWidth() - 10, getHeight() - textRenderer.getFontHeight() - 3, Graphics.RIGHT | Graphics.TOP, g);
  	this.textRenderer.drawText("بازگشت", 10, getHeight() - textRenderer.getFontHeight() - 3, Graphics.LEFT | Graphics.TOP, g);

  	this.textRenderer.drawText("فهرست مکان ها", (getWidth() - textRenderer.getTextWidth("فهرست مکان ها")) / 2, (3 + remainder)/2, Graphics.LEFT | Graphics.TOP, g);
  	
  	g.setColor(204, 204, 204);
  	// Divider under the title row; the list starts at rowHeight + remainder.
  	g.drawLine(0, rowHeight + remainder, getWidth(), rowHeight + remainder);
  	
  	// Selected Item
    if( selectedIndex >= scrollOffset && selectedIndex < scrollOffset + visibleRows )
    {
      g.setColor( 255, 149, 51);
      g.fillRect( 0 , getHeight() - (visibleRows - (selectedIndex - scrollOffset) + 1 ) * rowHeight, getWidth(), rowHeight);
      g.setColor( 104, 104, 104);
      g.drawRect( 0 , getHeight() - (visibleRows - (selectedIndex - scrollOffset) + 1 ) * rowHeight, getWidth(), rowHeight);
    }
    
  	// Draws at most visibleRows names, starting from scrollOffset.
  	int limit = visibleRows < placeNames.length ? visibleRows : placeNames.length;
  	for (int i = 0; i < limit ; i++ )
  	{
  		textRenderer.drawText(this.placeNames[ scrollOffset + i ], getWidth() - 25, getHeight() - ( visibleRows - i + 1 ) * rowHeight + 4, Graphics.RIGHT | Graphics.TOP, g);
  	    g.drawImage(placeIcon, getWidth() - 20,getHeight() - ( visibleRows - i + 1 ) * rowHeight + 6, Graphics.LEFT | Graphics.TOP);
  	}
  	
  	int barTop = rowHeight + remainder;
  	int barHeight = visibleRows * rowHeight;
	// Thumb height is the track between the two arrow boxes divided by visibleRows, and the thumb
	// top moves in proportion to scrollOffset over the scrollable range. With barHeight 260, the
	// 18-pixel arrows give a thumb of 224 / 13 = 17. For 20 places the range is 7 rows, so at
	// scrollOffset 7 the thumb moves 7 * 205 / 7 = 205 and ends one pixel above the lower arrow
	// box.
	int scrollThumbHeight = (barHeight - 2*scrollbarWidth) / visibleRows;
	// the thumb stays at the top when the list cannot scroll
	int scrollThumbTop = barTop + scrollbarWidth + 1 + (placeNames.length > visibleRows ? scrollOffset * (barHeight - 2*scrollbarWidth - scrollThumbHeight - 2) / (placeNames.length - visibleRows) : 0);
    
  	// The scrollbar is drawn in layers: the track background and border, the grey groove, the two
  	// arrow boxes with their icons, and then the thumb on top.
  	g.setColor(255, 255, 255);
  	g.fillRect(1, barTop, scrollbarWidth, barHeight);

  	g.setColor(100, 100, 100); 
    g.drawRect(1, barTop, scrollbarWidth, barHeight);
    
  	g.setColor(220, 220, 220);
  	g.fillRect(1, barTop + scrollbarWidth + 1, scrollbarWidth, barHeight - 2*scrollbarWidth - 1);
  	
    g.setColor(100, 100, 100);
    g.drawRect(1, barTop, scrollbarWidth, scrollbarWidth);
	
    g.drawImage(upIcon,2,barTop + 2, Graphics.LEFT | Graphics.TOP);

    g.drawRect(1, barTop + barHeight - scrollbarWidth, scrollbarWidth, scrollbarWidth);

    g.drawImage(downIcon,2,barTop + barHeight - scrollbarWidth + 2, Graphics.LEFT | Graphics.TOP);

    g.setColor(255, 255, 255);
  	g.fillRect(1, scrollThumbTop, scrollbarWidth - 1, scrollThumbHeight);

  	g.setColor(150, 150, 150); 
    g.drawRect(1, scrollThumbTop, scrollbarWidth - 1, scrollThumbHeight);
    
    g.setColor(0,0,0); // black
    g.drawRect(0,0,getWidth(), getHeight());
      
    // The popup sits at the bottom right, 120 pixels wide, with one row of font height plus 6 per
    // entry; entry i is drawn (length - i) rows above the bottom, so the last entry touches the
    // bottom edge.
    if (mode == 2) {
      g.setColor(255, 255, 255);
      g.fillRect(getWidth() - 120, getHeight() - menuItems.length * (textRenderer.getFontHeight() + 6), 120, menuItems.length * (textRenderer.getFontHeight() + 6));
      
      g.setColor(255, 149, 51);
      g.fillRect(getWidth() - 120, getHeight() - (menuItems.length - menuIndex) * (textRenderer.getFontHeight() + 6), 120, textRenderer.getFontHeight() + 6);
       	
      g.setColor(204, 204, 204);
      g.drawRect(getWidth()-120, getHeight() - menuItems.length * (textRenderer.getFontHeight()+6), 120, menuItems.length * (textRenderer.getFontHeight()+6));
      
      for (int i = 0; i < menuItems.length ; i++ ) {
        textRenderer.drawText(this.menuItems[ i ], getWidth() - 5, getHeight() - (menuItems.length - i) * (textRenderer.getFontHeight() + 6) + 3, Graphics.RIGHT | Graphics.TOP, g);
      }
    }

  }

  /**
   * Handles key input.
   *
   * @param keyCode key code
   */
  protected final void keyPressed(final int keyCode){
	// The switch cases use the action codes returned by the menu's key mapper, not raw key codes.
	int action = menu.keyMapper.translateKeyCode(keyCode);
	
	int limit = placeNames.length;
	switch (mode) {
	case 1:
      switch (action) {
      	case 221: // up
      		if (selectedIndex != -1) {
      			// Moving up from the first row wraps to the last and scrolls so the window ends at
      			// the last place; with 20 places and 13 visible rows, scrollOffset becomes 7.
      			selectedIndex = ( selectedIndex - 1 >= 0 )? selectedIndex - 1 : limit - 1;
      			if (selectedIndex == limit - 1) {
      			  if (limit > visibleRows) {
      			    scrollOffset = limit - visibleRows;
      			  }
      			} else if (selectedIndex < scrollOffset) {
      				scrollOffset--;
      			}
      		}
      		break;
      
      	case 222: // down
      		if (selectedIndex != -1) {
      			// Moving down from the last row wraps to the first and resets scrolling; otherwise
      			// the window advances one row once the selection passes its bottom.
      			selectedIndex = ( selectedIndex + 1 < limit ) ? selectedIndex + 1 : 0;
      			if (selectedIndex == 0) {
      				scrollOffset = 0;
      			} else if (selectedIndex >= scrollOffset + visibleRows) {
      				scrollOffset++;
      			}
      		}
      		break;
      
      	case -202: // menu soft key
      		// The popup opens only when there is a place to delete or open.
      		if (placeNames != null && placeNames.length > 0) {
      	      this.mode = 2;
            }
      	  break;
      	  
        case -201: // back soft key
          display.setCurrent(menu);
          menu.switchScreen(0);
      	  break;
      
      case 225: // fire
        if ( selectedIndex != -1 ) {
          // loadPlace fills selectedX and selectedY before the menu screen takes over, so
          // getSelectedPlace returns this place's coordinates afterwards.
          loadPlace(recordIds[selectedIndex]);
          display.setCurrent(menu);
          menu.switchScreen(8);
        }
        break;
    }
    break;
	case 2:
		switch(action) {
		
		case -202: // menu soft key
		case 225: // fire
			// Mode returns to 1 before the action runs, so the list shows again after a delete and
			// reload.
			mode = 1;
			this.handleMenuAction();
			break;
			
		case -201: // back soft key
			mode = 1;
			break;
			
		case 221: // up
	        // The popup selection wraps at both ends, and the result is cast back to the byte
	        // field.
	        menuIndex = (byte) ((menuIndex - 1) < 0 ? menuItems.length - 1 : menuIndex - 1);
	        break;
	        
		case 222: // down
	        menuIndex = (byte) ((menuIndex + 1) < menuItems.length ? menuIndex + 1 : 0);
	        break;
		}
		break;
	}
    // repaints
    this.repaint();
    // serviceRepaints makes the paint finish before the handler returns, so the new state appears
    // at once.
    this.serviceRepaints();
  }

  private void loadPlaces()
  {
  	RecordStore store = null;
  	try{
  	  store = RecordStore.openRecordStore("myplaces", true );
  	  // No filter or comparator is given, so the list order is whatever the enumeration yields;
  	  // numRecords sizes both arrays before the loop.
  	  RecordEnumeration re = store.enumerateRecords(null, null, true);
  	  int counter = 0;
  	  placeNames = new String[re.numRecords()];
  	  recordIds = new int[re.numRecords()];
  	  while (re.hasNextElement()) {
  	    int recordId = re.nextRecordId();
  	    recordIds[counter] = recordId;
  	    byte[] rec = store.getRecord(recordId);
  	    
  	    ByteArrayInputStream bais = new ByteArrayInputStream(rec);
  	    DataInputStream dis = new DataInputStream(bais);
  	    // A record holds an int character count followed by that many 16-bit chars; loadPlace
  	    // reads two more ints after them as x and y.
  	    int nameLen = dis.readInt();
  	    StringBuffer nameSb = new StringBuffer();
  	    for(int i = 0; i < nameLen; i++) {
  	      char ch = dis.readChar();
  	      nameSb.append(ch);
  	    }
  	    placeNames[counter] = nameSb.toString();
  	    dis.close();
  	    bais.close();
  	    counter++;
  	  }
  	  // An empty store sets selectedIndex to -1, which the handlers treat as nothing selected;
  	  // otherwise the selection and scrolling reset to the top.
  	  if (re.numRecords() == 0) {
  	    selectedIndex = -1;
  	  } else {
  		selectedIndex = 0;
  		scrollOffset = 0;
  	  }
  	}
    catch(IOException ie)
    { 
      ie.printStackTrace();
      errorMessage = ie.getMessage();
    } 
    catch(RecordStoreException re)
    {
      re.printStackTrace();
      errorMessage = re.getMessage();
    }
  	catch(Throwable t)
    { 
      t.printStackTrace();
      // The "1." and "2." prefixes tell an unexpected failure while reading apart from one while
      // closing the store.
      errorMessage = "1." + t.getMessage();
    } 
  	finally
    {
      try
      {
        store.closeRecordStore();
      }
      catch(RecordStoreNotOpenException rsno)
      {
        rsno.printStackTrace();
        errorMessage = rsno.getMessage();
      }  
      catch(RecordStoreException re)
      {
        re.printStackTrace();
        errorMessage = re.getMessage();
      }
      catch(Throwable t)
      { 
        t.printStackTrace();
        errorMessage = "2." + t.getMessage();
      } 
    }
  }
  
  /**
   * Gets the selected place object.
   * @return selected place object.
   */
  public final Place getSelectedPlace()
  {
    // The name comes from the highlighted row and the coordinates from the last loadPlace call;
    // the last argument fills the reserved slot with 0.
    return new Place(this.placeNames[ this.selectedIndex ], selectedX, selectedY, 0);
  }
  
  protected final void pointerPressed(final int px, final int py){
	  switch (mode) {
	  
	  case 1:
		//Check Position
		if (py > getHeight() - (textRenderer.getFontHeight() + 3)) {
		  if (px > getWidth() - textRenderer.getTextWidth("منو") - 10) {
			if (placeNames != null && placeNames.length > 0) {
		      mode = 2;
		      repaint();
		      serviceRepaints();
		      return;
			}
		  } else if (px < textRenderer.getTextWidth("بازگشت") + 10) {
           
		    display.setCurrent(menu);
		    menu.switchScreen(0);
		    return;
		  }
		} else {
		  if (py > rowHeight + remainder  && py < getHeight() - (textRenderer.getFontHeight() + 3)) {
    	    if (px > scrollbarWidth) {
    	      if (placeNames.length == 0) return;
    	      
    	      // The row index is the tap's distance below the title divider in whole rows, plus
    	      // scrollOffset; py 75 with rowHeight 20 and remainder 10 gives (75 - 30) / 20 = 2,
    	      // the third visible row. Taps below the last place are ignored.
    	      int tappedIndex = (py - (rowHeight + remainder)) / rowHeight + scrollOffset;
    	      if (tappedIndex >= placeNames.length) return;
    	      selectedIndex = tappedIndex;
    	      this.repaint();
    	      this.serviceRepaints();
    	      try {
    	        // The short pause lets the highlight show before the menu screen replaces this
    	        // one.
    	        Thread.sleep(100);
    	      } catch (InterruptedException e) {
    	        e.printStackTrace();
    	        errorMessage = e.getMessage();
              }
    	      loadPlace(recordIds[selectedIndex]);
              display.setCurrent(menu);
              menu.switchScreen(8);
              return;
    	    } else {
    	      
    	      // Taps left of the list hit the scrollbar: the upper arrow box scrolls up one row
    	      // and the lower one scrolls down one row, without moving the selection.
    	      int barTop = rowHeight + remainder;
    	      int barHeight = visibleRows * rowHeight;
    	      if (py > barTop && py < barTop + scrollbarWidth) {
    	        if (scrollOffset - 1 >= 0) scrollOffset--; 
    	      } else if (py > barTop + barHeight - scrollbarWidth && py < barTop + barHeight) {
    	        if (scrollOffset + visibleRows < placeNames.length) scrollOffset++; 
    	      }
    	      this.repaint();
    	      this.serviceRepaints();
    	      return;
    	    }
		  }
   	 }
		break;
		
	case 2:
		int menuHeight = menuItems.length * (textRenderer.getFontHeight() + 6);
		 if (py >= (getHeight() - menuHeight)) {
		   if (px >= (getWidth() - 120)) {
		     // Rows are counted up from the bottom edge, so row 0 is the last entry (index 1) and
		     // row 1 is the first; this mapping assumes exactly two entries.
		     int selectedMenuItem = (getHeight() - py) / (textRenderer.getFontHeight() + 6);
		     switch(selectedMenuItem) {
		       case 0:
		         menuIndex = 1;
		         break;
		     
		       case 1:
		         menuIndex = 0;
		         break;
		     }
		     this.repaint();
		     this.serviceRepaints();
		     try {
	            Thread.sleep(100);
	          } catch (InterruptedException e) {
	        	e.printStackTrace();
	          }
		     this.handleMenuAction();
		   }
		 } 
	     // Any tap in mode 2 closes the popup; a tap outside it only dismisses it.
	     this.mode = 1;
	     this.repaint();
	     this.serviceRepaints();
		break;
	}	
  }
  
  protected final void keyRepeated(final int keyCode){
	  // Holding a key repeats the same move, so the list keeps scrolling.
	  this.keyPressed(keyCode);
  }
  
  public final void reloadPlaces() {
    // Rebuilds both arrays and resets the selection, so callers can refresh the list after the
    // store changes.
    this.loadPlaces();
  }
  
  /**
   * Reads one record by id and keeps only its coordinates; the name characters are read just to
   * reach them.
   */
  private void loadPlace(final int recordId)
  {
  	RecordStore store = null;
  	try{
  	  store = RecordStore.openRecordStore("myplaces", true );
  	  byte[] rec = store.getRecord(recordId);
	    
	  ByteArrayInputStream bais = new ByteArrayInputStream(rec);
	  DataInputStream dis = new DataInputStream(bais);
	  int nameLen = dis.readInt();
  	  StringBuffer nameSb = new StringBuffer();
  	  for(int i = 0; i < nameLen; i++) {
  	    char ch = dis.readChar();
  	    nameSb.append(ch);
  	  }
  	  
  	  selectedX = dis.readInt();
  	  selectedY = dis.readInt();
  	  errorMessage += "L" + nameLen;
  	  
  	  dis.close();
  	  bais.close();
  	}
    catch(IOException ie)
    { 
      ie.printStackTrace();
      errorMessage = ie.getMessage();
    } 
    catch(RecordStoreException re)
    {
      re.printStackTrace();
      errorMessage = re.getMessage();
    }
    finally
    {
      try
      {
        store.closeRecordStore();
      }
      catch(RecordStoreNotOpenException rsno)
      {
        rsno.printStackTrace();
        errorMessage = rsno.getMessage();
      }  
      catch(RecordStoreException re)
      {
        re.printStackTrace();
        errorMessage = re.getMessage();
      }
    }
  }
  
  private void handleMenuAction() {
    final String menuItem = menuItems[menuIndex];
    // The second popup entry deletes the selected record; any other entry opens the place, as the
    // fire key does.
    if (menuItem == "حذف") {
      final int recordId = recordIds[selectedIndex];
      RecordStore store = null;
      try{
  	    store = RecordStore.openRecordStore("myplaces", true );
	    store.deleteRecord(recordId);
      }
      catch(RecordStoreException re)
      {
        re.printStackTrace();
        errorMessage = re.getMessage();
      }
      finally
      {
        try
        {
          store.closeRecordStore();
        }
        catch(RecordStoreNotOpenException rsno)
        {
          rsno.printStackTrace();
          errorMessage = rsno.getMessage();
        }  
        catch(RecordStoreException re)
        {
          re.printStackTrace();
          errorMessage = re.getMessage();
        }
      }
      // Reloading after a delete keeps placeNames and recordIds in step with the store and moves
      // the selection back to the top, or to -1 if the list is now empty.
      this.loadPlaces();
      return;
    } else {
      if (selectedIndex != -1) {
        loadPlace(recordIds[selectedIndex]);
        display.setCurrent(menu);
        menu.switchScreen(8);
      }
    }
  }
  
}
