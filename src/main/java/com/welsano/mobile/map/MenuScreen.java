/*
 * Runs a tiled map view on one Canvas. A loop thread in run() polls pendingAction, which the key
 * and pointer handlers set, applies it to the current screen code, shifts or rebuilds the tile
 * grid and repaints, while paint draws what screen, panelMode and message describe. Screen codes
 * are 1 splash, 2 map, 4 side menu, 8 main menu, 16 and 128 hand-offs to the search and place-list
 * canvases, 32 search results, 64 registration prompt and 256 one chosen place. On a hand-off the
 * loop thread ends, and switchScreen starts another.
 */
package com.welsano.mobile.map;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Main canvas of the application: draws the map tiles, the side menu, the
 * main menu, messages and the place name editor, and handles key and pointer
 * input.
 */
public final class MenuScreen extends Canvas implements Runnable,
    CommandListener {

  /**
   * Used only to make the search or place-list canvas current; both canvases get this object and
   * come back through switchScreen.
   */
  private Display display;

  private MIDlet midlet;

  /**
   * Thread executing run(). run returns when it hands the display to another canvas, so this then
   * refers to a finished thread until switchScreen replaces it.
   */
  private Thread mainThread;
  
  /**
   * Created on the first switch to screen 16 and reused afterwards; its screenMode, and usually
   * its data set, are set again on every entry.
   */
  private PlaceSearchCanvas searchCanvas;
  /**
   * Created on the first switch to screen 128 and reused; reloadPlaces is called on each entry so
   * newly saved places appear.
   */
  private PlaceListCanvas placeCanvas;
  
  // keeps track of the last pending action 
  private int pendingAction = 0;

  
  // map tiles array
  private MapMarker[][] tiles;

  
  // current tiles grid dimensions : Y = Row (Height) , X = Column (Width) 
  private int tilesY = 0;
  /**
   * Zero until the first paint, which tests it to run one-time setup. buildTiles always leaves it
   * at 1 or more, because every columnsPerZoom entry is at least 1.
   */
  private int tilesX = 0;

  // size of tiles in pixels (tiles are squares)
  private int tileSize = 256;

  // maximum zoom level 
  private byte maxZoom = 5;

  // number of columns per zoom level 
  private int[] columnsPerZoom = new int[] { 1, 2, 4, 8, 16, 32, 64 };

  // number of rows per zoom level
  private int[] rowsPerZoom = new int[] { 1, 2, 3, 5, 10, 19, 38 };

  // map units per pixel for each zoom level
  private float[] zoomScales = new float[] { 194f, 97f, 48.5f, 24.25f,
      12.125f, 6.0625f, 3.03125f };

  // map coordinates of the origin of the tiles
  private int originOffsets[] = { 505922, 3936505, 554809, 3967737 };

  // current zoom level
  private byte zoomLevel = 0;
  // number of pixels to scroll on each main loop step
  private int scrollStep = 10;

  // map offset in pixels 
  private int offsetX = 0;
  /**
   * offsetX and offsetY are the screen position of the top-left corner of tile column 0, row 0.
   * Moving toward the map's top-left makes them larger; offsetX -300 puts map pixel 300 at the
   * screen's left edge.
   */
  private int offsetY = 0;

  // flag used to show the zoom slider for a while
  private boolean showingMessage = false;

  // timer for the splash screen and the zoom slider
  private int messageTimer = 100;

  // icons of the main menu items
  private Image[] menuIcons = null;

  // the main menu items
  private String[] mainMenuItems = { 
    "\u0645\u062d\u0644 \u0647\u0627\u06cc \u0645\u0646",
    "\u0633\u06cc\u0627\u0633\u062a \u062d\u0631\u06cc\u0645 \u062e\u0635\u0648\u0635\u06cc",
    "\u0634\u0631\u0627\u06cc\u0637 \u0648 \u0636\u0648\u0627\u0628\u0637 \u0627\u0633\u062a\u0641\u0627\u062f\u0647", 
    "\u062f\u0631\u0628\u0627\u0631\u0647 \u0646\u0642\u0634\u0647", 
    "\u06a9\u0644\u06cc\u062f\u0647\u0627\u06cc \u0645\u06cc\u0627\u0646\u0628\u0631",
    "\u0631\u0627\u0647\u0646\u0645\u0627", 
    "\u062b\u0628\u062a \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631",
    "\u0628\u0631\u0648\u0632 \u0631\u0633\u0627\u0646\u06cc \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631", 
    "\u0645\u0642\u06cc\u0627\u0633 \u0646\u0642\u0634\u0647",
    "\u0627\u0645\u06a9\u0627\u0646\u0627\u062a \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631", 
    "\u062e\u0631\u0648\u062c"
    };

  // icons for the zoom control buttons
  private Image[] zoomIcons = null;

  // selected item of the main menu
  private byte menuIndex = 0;

  // selected item of the side menu
  private byte submenuIndex = 0;

  // index for currently selected option
  private byte optionIndex = -1;

  // pressed pointer coordinates
  private int pressX = 0;
  /**
   * A pair of zeros means no press is active: pointerReleased writes zeros, and pointerDragged
   * ignores moves until pointerPressed stores a point.
   */
  private int pressY = 0;

  // screen codes are powers of two, 1 = splash screen
  private int screen = 1;

  // if pointer events are supported
  private boolean pointerSupported = false;

  // next/prev buttons of the main menu
  private Image nextIcon = null,prevIcon = null;

  // menu items
  private String[] searchMenuItems = { 
    "\u062c\u0633\u062a\u062c\u0648\u06cc \u0627\u0645\u0627\u06a9\u0646",
    "\u062c\u0633\u062a\u062c\u0648\u06cc \u0645\u0639\u0627\u0628\u0631",
    "\u062b\u0628\u062a \u0645\u06a9\u0627\u0646", 
    "\u06af\u0632\u06cc\u0646\u0647 \u0647\u0627\u06cc \u0628\u06cc\u0634\u062a\u0631" };
 
  /**
   * Has one more leading entry than searchMenuItems, so matching actions sit one index higher
   * here; the run loop and pointerPressed map indexes separately for each menu.
   */
  private String[] resultsMenuItems = { 
    "\u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u0646\u062a\u0627\u06cc\u062c",
    "\u062c\u0633\u062a\u062c\u0648\u06cc \u0627\u0645\u0627\u06a9\u0646", 
    "\u062c\u0633\u062a\u062c\u0648\u06cc \u0645\u0639\u0627\u0628\u0631",
    "\u062b\u0628\u062a \u0645\u06a9\u0627\u0646", 
    "\u06af\u0632\u06cc\u0646\u0647 \u0647\u0627\u06cc \u0628\u06cc\u0634\u062a\u0631" };

  /**
   * The second entry is overwritten when the scroll speed toggles and restored by
   * resetRegisterMenu, so this array is mutable shared state.
   */
  private String[] registerMenuItems = { 
    "\u062b\u0628\u062a",
    "\u062d\u0631\u06a9\u062a \u0622\u0647\u0633\u062a\u0647"
    };

  /**
   * Two-row sub menu opened beside a search entry; optionIndex 0 limits the search to the visible
   * screen, and 1 passes a null area so the whole map is searched.
   */
  private String[] optionItems = { 
    "\u062f\u0631 \u0635\u0641\u062d\u0647 \u062c\u0627\u0631\u06cc",
    "\u062f\u0631 \u06a9\u0644 \u062a\u0647\u0631\u0627\u0646" };

  // currently loaded menu
  private String[] currentMenu = searchMenuItems;

  // text rendering class
  private BitmapFontRenderer textRenderer;

  // results of the last search
  private  Place searchResults[];

  // index for currently selected layer
  private byte layerIndex = 0;

  /**
   * Indexed by layerIndex; drawLayerSelector pairs each index with a key character, so reordering
   * this array needs the same change there.
   */
  private String[] layerNames = new String[] { 
      "\u0628\u0632\u0631\u06af\u0646\u0645\u0627\u06cc\u06cc",
      "\u06a9\u0648\u0686\u06a9\u0646\u0645\u0627\u06cc\u06cc", 
      "\u062c\u0633\u062a\u062c\u0648\u06cc \u0627\u0645\u0627\u06a9\u0646", 
      "\u06af\u0632\u06cc\u0646\u0647 \u0647\u0627\u06cc \u0628\u06cc\u0634\u062a\u0631", 
      "\u0635\u0641\u062d\u0647 \u06a9\u0644\u06cc\u062f", 
      "\u0646\u0645\u0627\u064a\u0634 \u0631\u0627\u0647\u0646\u0645\u0627" };

  /**
   * Counts run-loop steps of at least 50 ms each. At zero, layerIndex moves to the next name and
   * the count restarts at 100, roughly five seconds per name.
   */
  private int layerTimer = 100;

  //Image objects
  public Image keyIcon = null;
  /**
   * Drawn at screen centre in placing mode; saveLocation stores the map point under the screen
   * centre, so this icon marks what will be saved.
   */
  private Image targetIcon = null;
  /**
   * Marks a shown place; drawCallout uses its height to place the label box just above it.
   */
  private Image targetSmallIcon;
  public Image keyboardImage = null;
  
  // general mode for side panel (map screen)
  // 0= normal
  // 1= placing
  // 2 = place name
  private byte panelMode = 0;
  
  // blink counter for target mode
  private byte blinkCounter = 20;
  
  // search text
  private StringBuffer searchText = new StringBuffer("");
  
  // time of last key
  private long lastKeyTime = -1;
  // code of last key pressed
  private int lastKey = -1;

  // indicates that we are loading an area
  private byte loading = 0;
  
  // background buffer
  private Image backBuffer = null;

  /**
   * Shown at screen centre while loading is 1, which reloadTiles sets during a zoom rebuild before
   * forcing a repaint.
   */
  public Image hourglassIcon =  null;
  
  /**
   * 1 keeps the on-screen keyboard hidden and 2 shows it; the # key and a tap on the key icon
   * toggle between them.
   */
  private byte keyboardVisible = 1;
  /**
   * Side in pixels of one key cell; pointerPressed divides tap positions by it to find the tapped
   * cell.
   */
  private int keyCellSize = 17;
  /**
   * Twelve cells wide and four tall on pointer devices, 204 by 68 pixels; paint replaces both
   * sizes on devices without pointer events.
   */
  private int keyboardWidth = 12 * keyCellSize;
  private int keyboardHeight = 4 * keyCellSize;
  /**
   * Set on first paint to sit just above the bottom bar. With a 320 px screen, the 68 px grid and
   * a 20 px font, it is 320 - 68 - 20 - 1 = 231.
   */
  private int keyboardTop = 0;
  private int keyboardLeft = 0;
  
  // text scroll flag
  private boolean scrolling = false;
  /**
   * Time of the last drag step; the loop repaints once and clears scrolling after 25 ms without a
   * newer drag.
   */
  private long lastScrollTime = 0;
  
  // device key mapper for special devices
  public DeviceKeyMapper keyMapper = null;

  // selected place
  private  Place selectedPlace = null;
 
  // text of the message to be displayed with borders
  private String message = "";
  /**
   * Texts of the bottom-bar actions while a message is shown. An empty pair hides the bar, and
   * handleMessageAction compares the pressed label against them.
   */
  private String leftLabel = "";
  private String rightLabel = "";
  
  // flag if message is full screen
  private boolean messageFullScreen = false;
  
  // vertical scroll of the message text
  private int messageScroll = 0;
  // message image buffer
  private Image messageImage = null;
  // height of the message in pixels
  private int messageHeight = 0;

  private String errorLog = "";

  /**
   * Starts the loop thread at once; tiles, images and keyboard geometry are prepared on the first
   * paint instead.
   */
  public MenuScreen(Display setDisplay, MIDlet setMIDlet) {

    // create a text renderer
    this.textRenderer = new BitmapFontRenderer();
    // create a device key mapper
    this.keyMapper = new DeviceKeyMapper(this);
    // store parameters
    this.display = setDisplay;
    this.midlet = setMIDlet;

    // start main thread
    this.mainThread = new Thread(this, "MainThread");
    // From here the splash timer in run counts down, 100 loop steps.
    this.mainThread.start();
  }

  /**
   * Called when another canvas returns control to this one.
   * 
   * @param toSwitch
   *          8 when a place or search result was selected, any other value
   *          restores the previous map screen
   */
  public final void switchScreen(int toSwitch) {
    // Both branches rely on the other canvas having a selection ready: the place list's selected
    // place, or at least one search result.
    if (toSwitch == 8) {
      // Screen is still 128 because run returned right after handing the display to the place
      // list.
      if (this.screen == 128) {
        // we were displaying a location in the list of locations
        System.out.println("Displaying a location");
        this.screen = 256;
        // The chosen place drives screen 256: paint draws its callout, and centerOn rebuilds the
        // tiles around it.
        this.selectedPlace = this.placeCanvas.getSelectedPlace();
        this.centerOn(this.selectedPlace.getX(), this.selectedPlace.getY());
      } else {
        // we were displaying the search place canvas
        this.screen = 32;
        // store results
        this.searchResults = this.searchCanvas.getSelectedPlaces();
        // center on first result
        this.centerOn(this.searchResults[0].getX(), this.searchResults[0]
            .getY());
        // load up results menu
        this.currentMenu = this.resultsMenuItems;
      }
    } else {
      // cancel current location and return to last
      if (this.searchResults != null) {
        // we were displaying search results
        this.screen = 32;
      } else if (this.selectedPlace != null) {
        // we were displaying a place
        this.screen = 256;
      } else {
        // nothing set to display, display map
        this.screen = 2;
      }
    }

    // restart main thread
    this.mainThread = new Thread(this, "MainThread");
    // A new Thread is needed because the previous one returned from run on the hand-off, and a
    // Thread cannot be started twice.
    this.mainThread.start();

  }

  /**
   * Paint implementation. all the painting operations take place here.
   * 
   */
  public final void paint(Graphics g) {

    // first paint: initialize tiles and images
    if (this.tilesX == 0) {
      // create tile array
      this.buildTiles();

      //initialize images
      try {
        // All images load inside one try, so a failure skips every later load in the block and
        // leaves those fields null; the exception text goes to errorLog.
        this.nextIcon = Image.createImage("/next.png");
        this.prevIcon= Image.createImage("/prev.png");
        this.keyIcon= Image.createImage("/key.png");
        this.keyboardImage= Image.createImage("/keyboard.png");
        this.targetIcon= Image.createImage("/icons/target.png");
        this.targetSmallIcon = Image.createImage("/icons/target_small.png");
        this.hourglassIcon = Image.createImage("/icons/hourglass.png");
               
        // create menu icons
        this.menuIcons = new Image[11];
        this.menuIcons[0] = Image.createImage("/icons/places_hl.png");
        this.menuIcons[1] = Image.createImage("/icons/privacy_hl.png");
        this.menuIcons[2] = Image.createImage("/icons/uses_hl.png");
        this.menuIcons[3] = Image.createImage("/icons/about_hl.png");
        this.menuIcons[4] = Image.createImage("/icons/shortcut_hl.png");
        this.menuIcons[5] = Image.createImage("/icons/help_hl.png");
        this.menuIcons[6] = Image.createImage("/icons/register_hl.png");
        this.menuIcons[7] = Image.createImage("/icons/update_hl.png");
        this.menuIcons[8] = Image.createImage("/icons/scale_hl.png");
        this.menuIcons[9] = Image.createImage("/icons/features_hl.png");
        this.menuIcons[10] = Image.createImage("/icons/exit_hl.png");
      
        // create a background buffer image
        if (!isDoubleBuffered()){
          // Used only when the platform does not double-buffer; drawing then goes to this image,
          // which is copied to the screen in one drawImage at the end.
          backBuffer = Image.createImage(this.getWidth(),this.getHeight());
        }
        
        // check for pointer support
        if (this.hasPointerEvents()){
          // The zoom icons are created only here, and drawZoomButtons is reached only when
          // pointerSupported is true.
          this.pointerSupported = true;
          // create zoom control button icon
          this.zoomIcons = new Image[2];
          this.zoomIcons[0] = Image.createImage("/icons/zoomin.png");
          this.zoomIcons[1] = Image.createImage("/icons/zoomout.png");
        }
      } catch (Exception eLoad) {
        // ignore errors
        errorLog = eLoad.getMessage() + "\n" + eLoad.toString();
        eLoad.printStackTrace();
      }
      
      // check if device has pointer support
      if (!hasPointerEvents()){
        // Keypad devices show a help image instead of the key grid, so a larger 150 by 120 area is
        // reserved.
        this.keyboardHeight = 120;
        this.keyboardWidth = 150;
        this.keyboardTop = this.getHeight()-this.keyboardHeight -this.textRenderer.getFontHeight()-1;
      }
      
      // update vars
      this.keyboardTop = this.getHeight()-this.keyboardHeight -this.textRenderer.getFontHeight()-1;
      // Centres the key grid: a 240 px screen with the 204 px grid gives (240 - 204) / 2 = 18.
      this.keyboardLeft = (this.getWidth()-this.keyboardWidth)/2;
    }

    // Every drawing call below goes through backGraphics, which is either the screen Graphics
    // itself or the back buffer's.
    Graphics backGraphics = g;
    if (backBuffer!=null){
      backGraphics = backBuffer.getGraphics();
    }
    
    //**************************************************************************
    // According to the screen variable display the needed screen
    //**************************************************************************
    switch (this.screen) {
    // Splash screen; the loop's messageTimer ends it after 100 steps of at least 50 ms.
    case 1:
      // display splash screen
      //clear background with white
      backGraphics.setColor(255, 255, 255);
      backGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());

      try {
        // Loaded on every splash repaint; a failure here also skips the text, since both sit in
        // this try.
        Image sLogo = Image.createImage("/splash.png");
        backGraphics.drawImage(sLogo, (this.getWidth() - sLogo.getWidth()) / 2, 20,
        20);
        // Font type 1 is set around the splash text and type 2 restored after it, the type the
        // rest of this class returns to after each switch. Positions passed to drawText with 24
        // are used as right-hand ends throughout this class.
        textRenderer.setFontType((byte)1);
        this.textRenderer
        .drawMultiLineText(
            "\u0627\u06cc\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0648\u0633\u06cc\u0644\u0647 \u0634\u0631\u06a9\u062a \u0646\u0645\u0648\u0646\u0647 \u062a\u0647\u06cc\u0647 \u0634\u062f\u0647 \u0648 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0622\u0646 \u0628\u0631\u0627\u06cc \u0639\u0645\u0648\u0645 \u0631\u0627\u06cc\u06af\u0627\u0646 \u0627\u0633\u062a",
            this.getWidth()-10, sLogo.getHeight() + 20 + 10, this
            .getWidth() - 20, 24, backGraphics);
        textRenderer.setFontType((byte)2);
      } catch (Exception eLoad) {
        // ignore errors
        errorLog = eLoad.getMessage() + "\n" + eLoad.toString();
        eLoad.printStackTrace();
      }
      break;
    // States 2, 32 and 256 share the map drawing and differ only in the callout: none, the single
    // search result, or selectedPlace.
    case 2:
    case 32:
    case 256:
      backGraphics.setColor(242,241,234);
      backGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
      //Draw map
      this.drawTiles(backGraphics);
           
      // check if we have a place to display
      if (this.screen == 32) {
        // A callout is drawn only for exactly one result; with several results the view is just
        // centred on the first one by switchScreen.
        if ((this.searchResults != null) && (this.searchResults.length==1)) {
          // Map units to tile pixels. At zoom 0 (scale 194), a result 19400 units east and 9700
          // north of the origin gives pixelX0 100 and pixelY0 50. With one 256 px row, YCoord0 =
          // 256 - 50 = 206, because map Y grows upward while screen Y grows downward.
          int diffX0 = this.searchResults[0].getX() - this.originOffsets[0];
          int diffY0 = this.searchResults[0].getY() - this.originOffsets[1]; 
          int pixelX0 = (int) (diffX0 / this.zoomScales[this.zoomLevel]);
          int pixelY0 = (int) (diffY0 / this.zoomScales[this.zoomLevel]);
          // convert pixels to screen coordinate system                      
          int YCoord0 = tileSize * this.rowsPerZoom[this.zoomLevel] - pixelY0;

          this.drawCallout(pixelX0 + this.offsetX,YCoord0 + this.offsetY,
              this.searchResults[0].getName(),backGraphics);
        }
      } else if (this.screen == 256) {
        // draw location
        int diffX0 = this.selectedPlace.getX() - this.originOffsets[0];
        // Same conversion as for a single search result, applied to selectedPlace.
        int diffY0 = this.selectedPlace.getY() - this.originOffsets[1]; 
        int pixelX0 = (int) (diffX0 / this.zoomScales[this.zoomLevel]);
        int pixelY0 = (int) (diffY0 / this.zoomScales[this.zoomLevel]);
                
        // convert pixels to screen coordinate system                      
        int YCoord0 = tileSize * this.rowsPerZoom[this.zoomLevel] - pixelY0;

        this.drawCallout(pixelX0 + this.offsetX,YCoord0 + this.offsetY,
            this.selectedPlace.getName(),backGraphics);
      }
      
      // panelMode 0 is plain browsing, 1 is placing (target shown) and 2 is the place name editor,
      // which replaces the layer box and zoom controls with its own box.
      switch (this.panelMode) {
      case 0:
      case 1:
        // layerIndex -1 means the layer box was switched off with the 4 key; showingMessage stays
        // true while the zoom slider's timer runs.
        if (this.layerIndex!=-1){
          this.drawLayerSelector(backGraphics);
        }
        if (this.showingMessage==true){
          // creates a zoom slider
          drawZoomSlider(backGraphics);        
        }
        // Drawn after the layer box and slider, so the zoom buttons sit above them.
        if (this.pointerSupported){
          this.drawZoomButtons(backGraphics);
        }
        break;
      // Name editor box, at most 250 px wide and 80 tall, starting 100 px above the screen centre.
      // Its 20 px pointer therefore ends at the screen centre, the point saveLocation stores.
      case 2:
        int width = getWidth()-10;
        if (width>250){
          width=250;
        }
        int top = this.getHeight()/2 -100;
        int left = (this.getWidth() - width)/2;

        backGraphics.setColor(255,255,255);
        backGraphics.fillRect(left,top,width,80);
        backGraphics.setColor(145,145,145);
        backGraphics.drawRect(left,top,width,80);
        backGraphics.setColor(255,255,255);
        backGraphics.fillTriangle((this.getWidth() - 40)/2,top+80,(this.getWidth() - 40)/2+40,top+80,(this.getWidth() - 40)/2+20,top+80+20);
        backGraphics.setColor(145,145,145);
        backGraphics.drawLine((this.getWidth() - 40)/2,top+80,(this.getWidth() - 40)/2+20,top+80+20);
        backGraphics.drawLine((this.getWidth() - 40)/2+40,top+80,(this.getWidth() - 40)/2+20,top+80+20);

        
        backGraphics.setColor(255,149,51);
        backGraphics.fillRect(left+5,top+40,width-10,35);
        backGraphics.fillTriangle((this.getWidth() - 34)/2,top+80-5,(this.getWidth() - 34)/2+34,top+80-5,(this.getWidth() - 34)/2+17,top+80-5+17);
        // The key icon doubles as the keyboard toggle: pointerPressed toggles on a tap near it,
        // and keypad devices see the # key, which keyPressed uses for the same toggle.
        backGraphics.drawImage(this.keyIcon, left+5, top+42, 20);
        if (this.hasPointerEvents()){
          this.textRenderer.drawText("\u0627\u0628",left+1+6+3, top+42+6, 20, backGraphics);
        } else {
          this.textRenderer.drawText("#",left+1+6+8, top+42+6, 20, backGraphics);
        }
        this.textRenderer.drawText("\u0639\u0646\u0648\u0627\u0646 \u0645\u06a9\u0627\u0646", this.getWidth()-(left+5), top+10, 24, backGraphics);
        // The underscore acts as a cursor after the typed name.
        this.textRenderer.drawText(searchText+"_", this.getWidth()-(left*2+10), top+50, 24, backGraphics);
        if (this.keyboardVisible==2){
          this.drawKeyboard(backGraphics);
        }        
        break;
      default:
        break;
      }
      
      // blinkCounter runs from 20 down to 1, one count per loop step. The target is visible for
      // counts 11 to 20 and hidden for 1 to 10, about half a second each.
      if ((this.panelMode==1) && (this.blinkCounter>10)){
        // show blinking target icon
        backGraphics.drawImage(this.targetIcon,(this.getWidth()-this.targetIcon.getWidth())/2,(this.getHeight()-this.targetIcon.getHeight())/2,20);
      }
      
      //draw bottom bars
      this.drawBottomBar(backGraphics);
      
      // loading is 1 only inside the zoom branch of reloadTiles, which repaints synchronously so
      // this icon appears before the tiles load.
      if (this.loading==1){
        //show an hourglass icon
        backGraphics.drawImage(this.hourglassIcon,(this.getWidth()-this.hourglassIcon.getWidth())/2,(this.getHeight()-this.hourglassIcon.getHeight())/2,20);
      }
      break;
    // The side menu is drawn over the map without the callouts of states 32 and 256.
    case 4:
      // draw the menu
      //Draw map
      this.drawTiles(backGraphics);
      this.drawBottomBar(backGraphics);
      this.drawMenu(backGraphics);
      if (this.layerIndex!=-1){
        this.drawLayerSelector(backGraphics);
      }
      if (this.pointerSupported){
        this.drawZoomButtons(backGraphics);
      }
      break;
    // The main menu shows one entry at a time: icon centred, its label below, arrows on both
    // sides; run changes menuIndex on LEFT and RIGHT.
    case 8:
      // display main menu screen
      backGraphics.setColor(255, 255, 255);
      backGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());

      //draw the selected icon
      backGraphics.drawImage(this.menuIcons[menuIndex],(this.getWidth()-this.menuIcons[menuIndex].getWidth())/2,(this.getHeight()-this.menuIcons[menuIndex].getHeight())/2,20);
      // The x is the text's right end: (width + textWidth) / 2 leaves half the text on each side
      // of the centre.
      this.textRenderer.drawText(mainMenuItems[menuIndex],(this.getWidth()+this.textRenderer.getTextWidth(mainMenuItems[menuIndex]))/2,(this.getHeight()-this.textRenderer.getFontHeight())/2+this.menuIcons[menuIndex].getHeight()+1, 24, backGraphics);
    
      //draw the arrows
      backGraphics.drawImage(this.nextIcon,this.getWidth()-this.nextIcon.getWidth()-10,(this.getHeight()-this.nextIcon.getHeight())/2,20);
      backGraphics.drawImage(this.prevIcon,10,(this.getHeight()-this.nextIcon.getHeight())/2,20);
      
      // draw bottom bar
      this.textRenderer.drawText("\u0627\u0646\u062a\u062e\u0627\u0628",this.getWidth()-10,this.getHeight()-this.textRenderer.getFontHeight(),24,backGraphics);
      this.textRenderer.drawText("\u0628\u0627\u0632\u06af\u0634\u062a",this.textRenderer.getTextWidth("\u0628\u0627\u0632\u06af\u0634\u062a")+5,this.getHeight()-this.textRenderer.getFontHeight(),24,backGraphics);
      
      break;
    // Registration prompt. message and rightLabel are set on every paint so the generic message
    // block below draws it; run sends the SMS when action 8 arrives.
    case 64:
      // registration request, an SMS will be sent after confirmation
      System.out.println("drawSMSMessageSending");
      this.message = "\u06a9\u0627\u0631\u0628\u0631 \u06af\u0631\u0627\u0645\u06cc \u0636\u0645\u0646 \u062a\u0634\u06a9\u0631 \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u0645\u0627 \u0627\u06cc\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0627\u0632 \u0637\u0631\u06cc\u0642 \u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645\u06a9 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0634\u0645\u0627 \u0631\u0627 \u062b\u0628\u062a \u0645\u06cc \u0646\u0645\u0627\u06cc\u062f \u0644\u0637\u0641\u0627 \u062f\u0631 \u0635\u0648\u0631\u062a \u0645\u0634\u0627\u0647\u062f\u0647 \u067e\u06cc\u0627\u0645 \u062a\u0648\u0633\u0637 \u06af\u0648\u0634\u06cc \u0622\u0646 \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f";
      this.rightLabel = "\u062a\u0627\u06cc\u06cc\u062f";
      break;
    default:
      break;
    }

    // Generic message overlay, drawn over any screen whenever message is not empty.
    if (this.message.length()>0){
      // Box width is the text width if it fits, else the screen width minus 10, and a fixed 300 on
      // screens 300 px or wider.
      int width = this.textRenderer.getTextWidth(this.message);
      if (width>this.getWidth()){
        width = this.getWidth()-10;
      }
      if (this.getWidth()>=300){
        width = 300;
      }
          
      // messageHeight is computed once per message and reset to 0 only by the clearing branch of
      // handleMessageAction; the full-screen case overwrites it below.
      if (this.messageHeight==0){
        this.messageHeight=textRenderer.getMultiLineHeight(this.message, width); 
      }
      
      // calculate display coordinates
      int top = (this.getHeight()-this.messageHeight)/2;
      int left = (this.getWidth() - width)/2;
      
      // Full-screen messages cover everything except the bottom label bar.
      if (this.messageFullScreen){
        width = this.getWidth();
        this.messageHeight = this.getHeight()-this.textRenderer.getFontHeight()-10;
        top = 0;
        left = 0;
      } 
      
      // display a bordered message
      backGraphics.setColor(255,255,255);
      backGraphics.fillRect(left,top,width,this.messageHeight+10);
      // Literals in one class are interned, so these reference tests match only when message was
      // assigned from these same literals. Such fixed messages are drawn directly. Any other text,
      // such as what loadTextResource reads, is rendered once into messageImage and scrolled.
      if ((message!="\u062d\u0641\u0627\u0638\u062a \u0627\u0632 \u062d\u0631\u064a\u0645 \u062e\u0635\u0648\u0635\u064a \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0643\u0646\u0646\u062f\u06af\u0627\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0646\u0642\u0634\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062a\u0647\u0631\u0627\u0646 \u0643\u0647 \u062a\u0648\u0633\u0637 \u0634\u0631\u06a9\u062a \u0646\u0645\u0648\u0646\u0647 \u062a\u0647\u064a\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0628\u0647 \u0634\u0643\u0644 \u0645\u062f\u0648\u0646 \u062f\u0631 \u0622\u062f\u0631\u0633 \u0632\u06cc\u0631 \u0642\u0631\u0627\u0631 \u062f\u0627\u0631\u062f")
          && (message!="\u06a9\u0627\u0631\u0628\u0631 \u06af\u0631\u0627\u0645\u06cc \u0636\u0645\u0646 \u062a\u0634\u06a9\u0631 \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u0645\u0627 \u0627\u06cc\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0627\u0632 \u0637\u0631\u06cc\u0642 \u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645\u06a9 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0634\u0645\u0627 \u0631\u0627 \u062b\u0628\u062a \u0645\u06cc \u0646\u0645\u0627\u06cc\u062f \u0644\u0637\u0641\u0627 \u062f\u0631 \u0635\u0648\u0631\u062a \u0645\u0634\u0627\u0647\u062f\u0647 \u067e\u06cc\u0627\u0645 \u062a\u0648\u0633\u0637 \u06af\u0648\u0634\u06cc \u0622\u0646 \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f")
          && (message!="\u0634\u0631\u0627\u064a\u0637 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u0648 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0646\u0642\u0634\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062a\u0647\u0631\u0627\u0646 \u0643\u0647 \u062a\u0648\u0633\u0637 \u0634\u0631\u06a9\u062a \u0646\u0645\u0648\u0646\u0647 \u062a\u0647\u064a\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0628\u0647 \u0634\u0643\u0644 \u0645\u062f\u0648\u0646 \u062f\u0631 \u0622\u062f\u0631\u0633 \u0632\u06cc\u0631 \u0642\u0631\u0627\u0631 \u062f\u0627\u0631\u062f")
          && (message!="\u0645\u0634\u062e\u0635\u0627\u062a \u0645\u062d\u0644 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f")) {
        // Rendered once and reused on later paints; handleMessageAction drops it so the next
        // message is rendered afresh.
        if (this.messageImage == null){
          messageImage = Image.createImage(width-20,this.textRenderer.getMultiLineHeight(this.message, width-20));
          this.textRenderer.setFontType((byte)1);
          this.textRenderer.drawMultiLineText(message,width-20 , 0 , width-20, 24, messageImage.getGraphics());
          this.textRenderer.setFontType((byte)2);
        }
        
        try {
          // messageScroll is zero or negative, so the source window moves down the pre-rendered
          // text as the user scrolls. The copied height is the smaller of the image height and the
          // box height.
          backGraphics.drawRegion(messageImage, 0, top-this.messageScroll, width-20, this.messageImage.getHeight()<this.messageHeight?this.messageImage.getHeight():this.messageHeight, 0,this.getWidth()-left-10,top+12, 24);
        } catch (Throwable e) {
          e.printStackTrace();
        } 
      } else {
        // Directly drawn texts also follow messageScroll, moving up as it goes negative, and get
        // an orange inner frame.
        this.textRenderer.setFontType((byte)1);
        this.textRenderer.drawMultiLineText(message,this.getWidth()-left-10 , top+this.messageScroll+12 , width-20, 24, backGraphics);
        this.textRenderer.setFontType((byte)2);
        
        backGraphics.setColor(255, 149, 51);
        backGraphics.drawRect(left+5,top+5,width-10,messageHeight);
      }
      backGraphics.setColor(145,145,145);
      backGraphics.drawRect(left,top, width,this.messageHeight+10);
      
      // check if we need to display a link
      if (this.message.equals("\u062d\u0641\u0627\u0638\u062a \u0627\u0632 \u062d\u0631\u064a\u0645 \u062e\u0635\u0648\u0635\u064a \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0643\u0646\u0646\u062f\u06af\u0627\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0646\u0642\u0634\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062a\u0647\u0631\u0627\u0646 \u0643\u0647 \u062a\u0648\u0633\u0637 \u0634\u0631\u06a9\u062a \u0646\u0645\u0648\u0646\u0647 \u062a\u0647\u064a\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0628\u0647 \u0634\u0643\u0644 \u0645\u062f\u0648\u0646 \u062f\u0631 \u0622\u062f\u0631\u0633 \u0632\u06cc\u0631 \u0642\u0631\u0627\u0631 \u062f\u0627\u0631\u062f")){
        backGraphics.setColor(0,0,255);
        String link = "http://map.example/mobilemapprivacy.htm";
        int lWidth = Font.getDefaultFont().stringWidth(link);
        if (lWidth<this.getWidth()-20){
          backGraphics.drawString(link,left+10,top+this.messageHeight-30,20);       
        } else {
          int slashIndex = link.lastIndexOf('/');
          backGraphics.drawSubstring(link,0,slashIndex+1,left+10,top+this.messageHeight-30,20);       
          backGraphics.drawSubstring(link,slashIndex+1,link.length()-slashIndex-1,left+10,top+this.messageHeight-12,20);       
        }
      } else if (this.message.equals("\u0634\u0631\u0627\u064a\u0637 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u0648 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0646\u0642\u0634\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062a\u0647\u0631\u0627\u0646 \u0643\u0647 \u062a\u0648\u0633\u0637 \u0634\u0631\u06a9\u062a \u0646\u0645\u0648\u0646\u0647 \u062a\u0647\u064a\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0628\u0647 \u0634\u0643\u0644 \u0645\u062f\u0648\u0646 \u062f\u0631 \u0622\u062f\u0631\u0633 \u0632\u06cc\u0631 \u0642\u0631\u0627\u0631 \u062f\u0627\u0631\u062f")){
        backGraphics.setColor(0,0,255);
        String link = "http://map.example/mobilemaptos.htm";
        int lWidth = Font.getDefaultFont().stringWidth(link);
        if (lWidth<this.getWidth()-20){
          backGraphics.drawString(link,left+10,top+this.messageHeight-30,20);
        } else {
          int slashIndex = link.lastIndexOf('/');
          backGraphics.drawSubstring(link,0,slashIndex+1,left+10,top+this.messageHeight-30,20);       
          backGraphics.drawSubstring(link,slashIndex+1,link.length()-slashIndex-1,left+10,top+this.messageHeight-12,20);       
        }
      }
      
      // Bottom label bar: rightLabel ends 10 px from the right edge and leftLabel ends its own
      // width plus 5 from the left; pointerPressed tests these zones for taps.
      if ((leftLabel.length()>0 ) || (rightLabel.length()>0 )){
        backGraphics.setColor(255,255,255);
        backGraphics.fillRect(0,this.getHeight()-this.textRenderer.getFontHeight(),this.getWidth(),this.getHeight()-this.textRenderer.getFontHeight());
        backGraphics.setColor(204,204,204);
        backGraphics.drawRect(0, this.getHeight()-this.textRenderer.getFontHeight(),this.getWidth(),this.getHeight()-this.textRenderer.getFontHeight());
          
        this.textRenderer.drawText(rightLabel, this.getWidth()-10, this.getHeight()-this.textRenderer.getFontHeight(), 24, backGraphics);
        this.textRenderer.drawText(leftLabel,textRenderer.getTextWidth(leftLabel)+5, this.getHeight()-this.textRenderer.getFontHeight()+2, 24, backGraphics);
      }
     
    }
    
    // Copies the finished frame in one call when a back buffer is used, so no partly drawn frame
    // reaches the screen.
    if (backBuffer != null){
      g.drawImage(backBuffer,0,0,20);
    }
  }

  /**
   * This method is used to create/refresh the main map tile array. It is used
   * on the first paint to create the tile array and again whenever the tiles
   * have to be rebuilt for a zoom level or a new map position.
   */
  private void buildTiles() {
    // calculate the number of columns that can fit on the screen
    this.tilesX = this.getWidth() / tileSize + 2;
    // Grid width is the whole tiles that fit plus two spares for partial tiles at both edges,
    // capped by the zoom level's column count. A 240 px width gives 0 + 2 = 2 columns, cut to 1 at
    // zoom 0.
    if (this.tilesX > this.columnsPerZoom[this.zoomLevel]) {
      this.tilesX = this.columnsPerZoom[this.zoomLevel];
    }

    // calculate the number of rows that can fit on the screen
    this.tilesY = this.getHeight() / tileSize + 2;
    // Rows likewise: a 320 px height gives 1 + 2 = 3, cut to 1, 2 or 3 at zoom 0, 1 and 2.
    if (this.tilesY > this.rowsPerZoom[this.zoomLevel]) {
      this.tilesY = this.rowsPerZoom[this.zoomLevel];
    }

    // build tile array based on the height and width
    this.tiles = new MapMarker[this.tilesX][this.tilesY];

    // run through to add tiles
    for (byte xIndex = 0; xIndex < this.tilesX; xIndex++) {

      // New markers start at column xIndex and row yIndex. centerOn and the zoom branch of
      // reloadTiles overwrite both right after and reload the images, so those tiles are loaded
      // twice.
      for (byte yIndex = 0; yIndex < this.tilesY; yIndex++) {
        // load images for each marker on the grid
        this.tiles[xIndex][yIndex] = new MapMarker(this.loadTileImage(xIndex,
            yIndex), yIndex, xIndex);
      }
    }
  }

  /**
   * Method used to reload tiles at the edge of the map based on the direction
   * the map was moved, or to rebuild the tiles after a zoom. It is called
   * after the map offset has changed.
   */
  private void reloadTiles() {

    // Canvas.LEFT: the map moved right, so a tile whose left edge passed the right
    // screen edge is recycled tilesX columns to the left. With two columns, width 240 and offsetX
    // -1020, column 5 at 1280 - 1020 = 260 becomes column 3 at 768 - 1020 = -252.
    if (this.pendingAction == Canvas.LEFT) {
      // right,reload tiles at the left
      for (byte xIndex = 0; xIndex < this.tilesX; xIndex++) {

        for (byte yIndex = 0; yIndex < this.tilesY; yIndex++) {
          if (((this.tiles[xIndex][yIndex].getY() * this.tileSize)
              + this.offsetX) > this.getWidth()) {
            // Recycling stops at column 0, so tiles near the map's left edge stay where they are.
            if ((this.tiles[xIndex][yIndex].getY() - this.tilesX) >= 0) {

              this.tiles[xIndex][yIndex].setY(this.tiles[xIndex][yIndex].getY()
                  - this.tilesX);

              // reload image
              this.tiles[xIndex][yIndex].setIcon(this.loadTileImage(
                  this.tiles[xIndex][yIndex].getY(),
                  this.tiles[xIndex][yIndex].getX()));

            }
          }
        }
      }

      return;
    } else if (this.pendingAction == Canvas.RIGHT) {
      // left, reload tiles to the right
      for (byte xIndex = 0; xIndex < this.tilesX; xIndex++) {
        for (byte yIndex = 0; yIndex < this.tilesY; yIndex++) {
          // Canvas.RIGHT: a tile whose right edge went left of 0 jumps tilesX columns right, but
          // not past the zoom level's last column.
          if ((((this.tiles[xIndex][yIndex].getY() * this.tileSize)
              + this.offsetX) + this.tileSize) < 0) {

            if ((this.tiles[xIndex][yIndex].getY() + this.tilesX) < this.columnsPerZoom[this.zoomLevel]) {

              this.tiles[xIndex][yIndex].setY(this.tiles[xIndex][yIndex].getY()
                  + this.tilesX);

              // reload image
              this.tiles[xIndex][yIndex].setIcon(this.loadTileImage(
                  this.tiles[xIndex][yIndex].getY(),
                  this.tiles[xIndex][yIndex].getX()));

            }
          }
        }
      }
      return;
    } else if (this.pendingAction == Canvas.UP) {
      // up, reload tiles to bottom
      for (byte xIndex = 0; xIndex < this.tilesX; xIndex++) {
        // Canvas.UP (1): the map moved down, so tiles below the bottom edge move tilesY rows up,
        // never above row 0.
        for (byte yIndex = 0; yIndex < this.tilesY; yIndex++) {
          if (((this.tiles[xIndex][yIndex].getX() * this.tileSize)
              + this.offsetY) > this.getHeight()) {
            if ((this.tiles[xIndex][yIndex].getX() - this.tilesY) >= 0) {
              this.tiles[xIndex][yIndex].setX(this.tiles[xIndex][yIndex].getX()
                  - this.tilesY);
              // reload image
              this.tiles[xIndex][yIndex].setIcon(this.loadTileImage(
                  this.tiles[xIndex][yIndex].getY(),
                  this.tiles[xIndex][yIndex].getX()));
            }
          }
        }
      }
      return;
    } else if (this.pendingAction == Canvas.DOWN) {
      // down, reload tiles at the top
      for (byte xIndex = 0; xIndex < this.tilesX; xIndex++) {
        for (byte yIndex = 0; yIndex < this.tilesY; yIndex++) {
          // Canvas.DOWN (6): tiles above the top edge move tilesY rows down while they stay within
          // rowsPerZoom.
          if ((((this.tiles[xIndex][yIndex].getX() * this.tileSize)
              + this.offsetY) + this.tileSize) < 0) {
            if ((this.tiles[xIndex][yIndex].getX() + this.tilesY) < this.rowsPerZoom[this.zoomLevel]) {
              this.tiles[xIndex][yIndex].setX(this.tiles[xIndex][yIndex].getX()
                  + this.tilesY);

              // reload image
              this.tiles[xIndex][yIndex].setIcon(this.loadTileImage(
                  this.tiles[xIndex][yIndex].getY(),
                  this.tiles[xIndex][yIndex].getX()));
            }
          }
        }
      }
      return;
    } else if (this.pendingAction == Canvas.KEY_NUM3 || this.pendingAction == Canvas.KEY_NUM1) {
      // zoom in or zoom out, the zoom level was already changed

      //set loading symbol
      this.loading = 1;                  
      // repaint and serviceRepaints run synchronously so the hourglass shows before the slower
      // image loading below.
      this.repaint();
      this.serviceRepaints();
      
      // zoom level before the change
      int targetZoom;
      // The run loop has already changed zoomLevel, so targetZoom here holds the level the view
      // came from: one lower after zoom in (key 3), one higher after zoom out (key 1).
      if (this.pendingAction == Canvas.KEY_NUM3) {
        // zoom in, previous level is one lower
        targetZoom =  this.zoomLevel - 1;
      } else {
        targetZoom = this.zoomLevel + 1;
      }

      // calculate the centre coordinates in screen coord system
      int centreX0 = -this.offsetX + this.getWidth() / 2;
      // Keeps the screen centre on the same map point. For a 240x320 screen at offsets 0,0 zooming
      // from 0 to 1: centre 120,160; centreY1 = 256 - 160 = 96; times 194 gives 23280 and 18624;
      // divided by 97 gives 240 and 192; sY3 = 512 - 192 = 320; new offsets are -(240 - 120) =
      // -120 and -(320 - 160) = -160.
      int centreY0 = -this.offsetY + this.getHeight() / 2;

      // convert pixels to map coordinate system
      int centreY1 = tileSize * this.rowsPerZoom[targetZoom]
          - centreY0;

      // convert pixels to common base using previous zoom scale
      float bX = centreX0 * this.zoomScales[targetZoom];
      float bY = centreY1 * this.zoomScales[targetZoom];

      // convert pixels back to current scale
      int sX2 = (int) (bX / this.zoomScales[this.zoomLevel]);
      int sY2 = (int) (bY / this.zoomScales[this.zoomLevel]);

      // convert pixels back to screen coord system
      int sY3 = tileSize * this.rowsPerZoom[this.zoomLevel] - sY2;

      // calculate most top left location after action
      this.offsetX = -(sX2 - this.getWidth() / 2);
      this.offsetY = -(sY3 - this.getHeight() / 2);

      int columnOffset;
      // First visible tile column: offsetX -600 gives 600 / 256 = 2. A non-negative offset starts
      // the grid one column before 0, at -1.
      if (this.offsetX < 0) {
        columnOffset = Math.abs(this.offsetX) / this.tileSize;
      } else {
        columnOffset = -1;
      }

      int rowOffset;
      if (this.offsetY < 0) {
        rowOffset = Math.abs(this.offsetY) / this.tileSize;
      } else {
        rowOffset = -1;
      }

      // At zoom 0 the whole map is one tile, so the view snaps back to the origin.
      if (this.zoomLevel == 0) {
        this.offsetX = 0;
        this.offsetY = 0;
        columnOffset = 0;
        rowOffset = 0;
      }

   
      // buildTiles sizes the grid for the new zoom; the loop below then places it at the computed
      // first column and row.
      this.buildTiles();

      // persist tile with calculated offset
      for (int xIndex = 0; xIndex < tilesX; xIndex++) {

        for (int yIndex = 0; yIndex < tilesY; yIndex++) {
          this.tiles[xIndex][yIndex].setY(columnOffset + xIndex);
          this.tiles[xIndex][yIndex].setX(rowOffset + yIndex);
          // reload image
          this.tiles[xIndex][yIndex].setIcon(this.loadTileImage(
              this.tiles[xIndex][yIndex].getY(),
              this.tiles[xIndex][yIndex].getX()));
        }
      }

      // clear loading symbol
      this.loading = 0;

    }

  }

  /**
   * Clearing here makes held direction keys scroll continuously: the loop leaves direction actions
   * set and applies them every step until release.
   */
  protected final void keyReleased(int keyCode) {
    this.pendingAction = 0;
  }

  /**
   * Turns a key into pendingAction for the loop to apply, except in the place name editor, where
   * typed characters change searchText here directly.
   */
  protected final void keyPressed(int keyCode) {
    // translate code to logical key
    int lKey = keyMapper.translateKeyCode(keyCode);
    
    // number keys act as shortcut keys
    if ((keyCode>=Canvas.KEY_NUM0) && (keyCode<=Canvas.KEY_NUM9)){
      // Digit keys 1 to 5 (codes 49 to 53) become the shortcut codes 201 to 205 that the screen
      // cases below expect.
      switch (keyCode) {
      case Canvas.KEY_POUND:
        lKey = 211;
        break;
      case Canvas.KEY_NUM1:
        lKey = 201;
        break;
      case Canvas.KEY_NUM2:
        lKey = 202;
        break;
      case Canvas.KEY_NUM3:
        lKey = 203;
        break;
      case Canvas.KEY_NUM4:
        lKey = 204;
        break;
      case Canvas.KEY_NUM5:
        lKey = 205;
        break;
      default:
        break;
      }
    }
    switch (this.screen) {
    case 1:
      break;
    case 2:
    case 32:
    case 256:
      // map screen
      if ((this.panelMode==2)){
        // place name editor
        if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)){
          // Multi-tap: the same digit again within 1000 ms replaces the last letter with the next
          // one of its group instead of appending.
          long cKeyTime = new Date().getTime();
          if ((cKeyTime - this.lastKeyTime)<1000){
            //check for same key stroke
            if ((this.lastKey == keyCode) && (this.searchText.length()>0)){
              // cycle through the letters of the key
              int index = BitmapFontRenderer.indexOfChar(this.searchText.charAt(this.searchText.length()-1));
              // The character table is walked in groups ending at 5, 9, 14, 18, 22, 27, 31 and 33.
              // Reaching a group's end wraps to its start, so index 5 becomes 0 and index 3
              // becomes 4. Index 26 is skipped, so 25 goes straight to 27.
              if (index == 5){
                index = 0;
              } else if (index == 9){
                index = 6;
              } else if (index == 14){
                index = 10;
              } else if (index == 18){
                  index = 15;
              } else if (index == 22){
                index = 19;
              } else if (index == 27){
                index = 23;
              } else if (index == 31){
                index = 28;
              } else if (index == 33){
                index = 32;
              } else if (index < 33){
                index++;
              }
              if (index == 26){
                index++;
              }
              // The group is found from the last typed character, not from the key; the key code
              // only decides whether this press is a repeat.
              this.searchText.setCharAt(this.searchText.length()-1, (char) BitmapFontRenderer.charTable[index]);
            } else {
              appendLetter(keyCode);
            }
          } else {
              appendLetter(keyCode);
          }
          // lastKey and lastKeyTime are updated on every digit, so the 1000 ms window runs from
          // the latest press.
          this.lastKey = keyCode; 
          this.lastKeyTime = new Date().getTime();
          this.repaint();
          this.serviceRepaints();
          return;
        } else if (((keyCode >= 65) && (keyCode <= 90))
            || ((keyCode >= 97) && (keyCode <= 122))) {
          // letters of a qwerty keyboard
          // QWERTY letters of either case are mapped through toPersianKey and appended without a
          // repaint.
          searchText = searchText.append((char)toPersianKey(keyCode));
          return;
        } else if (keyCode==13){
          // Enter (13) requests the save, which the loop performs only if searchText is not empty.
          this.pendingAction = 8;
          return;
        } else if (keyCode == 32){
          this.searchText = searchText.append(" ");
          return;
        } else if (keyCode == -8){
          // Code -8 deletes the last character; an empty text is left as it is.
          if (searchText.length()>0){
            searchText = searchText.deleteCharAt(searchText.length()-1);
          }
          return;
        } else if (keyCode == Canvas.KEY_POUND){
          // # toggles the on-screen keyboard between hidden (1) and shown (2).
          if (this.keyboardVisible==1){
            this.keyboardVisible=2;
          } else { 
            this.keyboardVisible=1;
          }
          this.repaint();
          this.serviceRepaints();
          return;
        } else if (((lKey == -202) || (lKey == 225))){
          // next button
          this.pendingAction = 8;
        } else if ((lKey==-201)){
          // previous button
          this.pendingAction = -6;
        } else if ((lKey == 224)){
          if (searchText.length()>0){
            searchText = searchText.deleteCharAt(searchText.length()-1);
          }
        }
      } else {
        // Outside the editor, logical keys become actions. Direction keys use the Canvas constants
        // (UP 1, LEFT 2, RIGHT 5, DOWN 6) that reloadTiles tests, and 8 stands for select.
        switch (lKey) {
        case -201: // previous button
          this.pendingAction = -6;
          break;
        case -202: // next button
          this.pendingAction = -7;
          break;
        case 221: // up
          this.pendingAction = Canvas.UP;
          break;
        case 222: // down
          this.pendingAction = Canvas.DOWN;
          break;
        case 223: // left
          this.pendingAction = Canvas.LEFT;
          break;
        case 224: // right
          this.pendingAction = Canvas.RIGHT;
          break;
        case 225: // select
          this.pendingAction = 8;
          break;
        // Shortcut codes 201 to 205 become the digit codes 49 to 53, which the loop reads as zoom
        // out, search, zoom in, layer box toggle and main menu.
        case 201: // 1 zoom out button
          // zoomout
          this.pendingAction = Canvas.KEY_NUM1;
          break;
        case 202: // 2
          this.pendingAction = Canvas.KEY_NUM2;
          break;
        case 203: // 3 button
          // zoomin
          this.pendingAction = Canvas.KEY_NUM3;
          break;
        case 204: // 4 button
          // switch layer
          this.pendingAction = Canvas.KEY_NUM4;
          break;
        case 205: // 5 button
          // open the main menu
          this.pendingAction = Canvas.KEY_NUM5;
          break;
        default:
          break;
        }
      }
      break;
    // Side menu keys: up and down move the highlight, right closes a sub menu, and select or next
    // activate the entry.
    case 4:
      // menu screen
      switch (lKey) {
      case -201: // previous button
        this.pendingAction = -6;
        break;
      case 221: // up
        this.pendingAction = Canvas.UP;
        break;
      case 222: // down
        this.pendingAction = Canvas.DOWN;
        break;
      case 224: // right
        this.pendingAction = Canvas.RIGHT;
        break;
      case 225: // select
      case -202: // next button
        this.pendingAction = 8;
        break;
      default:
        break;
      }
      break;
    // Main menu keys: left and right step through entries, select or next open one, and previous
    // returns to the map.
    case 8:
      // for menu screen
      if (lKey == 224) //right
      {
        this.pendingAction = Canvas.RIGHT;
        break;
      } else if (lKey == 225) {
          this.pendingAction = 8;
      } else if (lKey == -202) {
          this.pendingAction = 8;
      } else if (lKey == 223) {
        //left
        this.pendingAction = Canvas.LEFT;
        break;
      } else if (lKey==-201){
        this.pendingAction =-6;
      }
      break;
    // The registration prompt accepts only select or next, which the loop treats as confirmation.
    case 64:
      //for sms sending and confirmation
      if ((lKey == 225) || (lKey == -202))
      {
        this.pendingAction = 8;
        break;
      }
      break;
    default:
      break;
    }
  }

  public final void commandAction(Command c, Displayable d) {

  }

  /**
   * This method is used to load a map tile image of the current zoom level.
   * 
   * @param tileColumn
   *          the column of the tile
   * @param tileRow
   *          the row of the tile, counted from the top
   */

  private Image loadTileImage(int tileColumn, int tileRow) {
    // add zeros if less than 3-character
    String localPath = "/tiles/0"+this.zoomLevel+"/";
    // File names take the form /tiles/0<zoom>/<column>-<row>.png, with both numbers zero-padded to
    // three digits.
    String pixelYStr = Integer.toString(tileColumn);
    for (int index = 0; index < (3 - pixelYStr.length()); index++) {
      localPath+="0";
    }
    localPath+= pixelYStr+"-";
    
    // rows in file names are counted from the bottom
    String pixelXStr = Integer.toString(rowsPerZoom[this.zoomLevel]-tileRow-1);
    // Rows are flipped because file rows count from the bottom. At zoom 2 (3 rows), screen row 0
    // is file row 2, so column 3 gives /tiles/02/003-002.png.
    for (int index2 = 0; index2 < (3 - pixelXStr.length()); index2++) {
      localPath+="0";
    }
     
    
    // add row string and file format
    localPath +=pixelXStr+".png";
    Image currentIcon = null;
    try {
      currentIcon = Image.createImage(localPath);
    } catch (Exception eLoad) {
      // ignore errors
      errorLog = eLoad.getMessage() + "\n" + eLoad.toString();
    }
    
    // A tile that fails to load falls back to /empty.png; if that also fails, null is returned.
    if (currentIcon == null) {
      try {
        currentIcon = Image.createImage("/empty.png");
      } catch (Exception eLoad) {
        // ignore errors
        errorLog = eLoad.getMessage() + "\n" + eLoad.toString();
        eLoad.printStackTrace();
      }
    }
    return currentIcon;
  }

  
  /**
   * Main loop: hands off to other canvases, applies pendingAction for the current screen, runs the
   * splash, slider, layer and blink timers, then sleeps so each step takes at least 50 ms.
   */
  public final void run() {
    long endTime, startTime, duration;

    while (true) {

      // check first if we are switching to the search canvas
      if (this.screen==16){
        // Hand-off to the search canvas; the thread returns after making it current, and
        // switchScreen starts a new one on the way back.
        if (this.searchCanvas==null){
          //create control for the first time
          this.searchCanvas = new PlaceSearchCanvas(midlet,this.display,this,this.textRenderer);
          this.searchCanvas.setFullScreenMode(true);
        }
        // The results menu with no area chosen (its first entry, or the 2 key while results are
        // shown) reopens the results with screenMode 2 and no new data set.
        if ((this.currentMenu == this.resultsMenuItems) && (optionIndex==-1)){
        	this.searchCanvas.screenMode = 2;
        } else {
        	this.searchCanvas.screenMode = 1;
            // submenuIndex 0 selects mode 1 and any other entry mode 2. For the results menu, the
            // menu handler has already decremented the index so both menus line up.
            byte mode = (submenuIndex==0)?(byte)1:(byte)2;
            
            // null area searches the whole map
            int[] area=null;
            // optionIndex 0 searches the visible screen. Points are left, bottom, right and top in
            // pixels. At zoom 0 with offsets 0 on 240x320 they start as 0, 320, 240, 0; the flip
            // makes bottom 256 - 320 = -64 and top 256; times 194 that is 0, -12416, 46560, 49664
            // before the origins are added.
            if (optionIndex==0){
              // search area is the current screen
              int points[] = {-offsetX,-offsetY+this.getHeight(),-offsetX+this.getWidth(),-offsetY};


              // Screen Y grows downward but map Y grows upward from the grid bottom, so both Y
              // values are flipped against the full grid height tileSize * rowsPerZoom.
              points[1] = this.tileSize*this.rowsPerZoom[this.zoomLevel]-points[1];
              points[3] = this.tileSize*this.rowsPerZoom[this.zoomLevel]-points[3];
              
              // convert to real base
              for (int index = 0;index<points.length;index++){
                points[index] = (int)(points[index]*this.zoomScales[this.zoomLevel]);
              }

              // convert coordinates to offset
              points[0] += originOffsets[0];
              // Origins are added after scaling because originOffsets are in map units.
              points[1] += originOffsets[1];
              points[2] += originOffsets[0];
              points[3] += originOffsets[1];
              area = points ;
            }
            
            // update set of data
            this.searchCanvas.setDataSet(mode,area);
        }
        
        // reset variables
        this.optionIndex = -1;

        // switch to the search canvas
        this.display.setCurrent(this.searchCanvas);
        // terminate thread
        return;
      }  else if (this.screen==128){
        // switching to list locations screen
        if (this.placeCanvas==null){
          // The place list hand-off works the same way: the thread returns, and switchScreen is
          // expected on the way back.
          this.placeCanvas = new PlaceListCanvas(this.midlet,this.display,this,this.textRenderer);
          this.placeCanvas.setFullScreenMode(true);
        }
        // reload the canvas
        this.placeCanvas.reloadPlaces();
        this.display.setCurrent(this.placeCanvas);
        return;
      }
      
      // startTime measures this step's work so the sleep at the end can pad the step to 50 ms.
      startTime = System.currentTimeMillis();

      // check if a key was pressed, event handling
      if (this.pendingAction != 0) {
        // something was pressed, check which screen is on
        boolean doRefresh = false;

        switch (this.screen) {
        case 2:
        case 32:
        case 256:
          // In the name editor the map actions are off; only save (8 or -7) and back (-6) are
          // handled, in the else branch.
          if (this.panelMode!=2){
            // While a message is shown, next or select and previous go to handleMessageAction with
            // the matching label, and up and down scroll by one font height.
            if (this.message.length()>0){
              // we have and active message, handle left/right actions
              switch (this.pendingAction) {
                case -7:case 8:
                  this.handleMessageAction(rightLabel);
                  this.pendingAction = 0;
                  break;
                case -6:
                  this.handleMessageAction(leftLabel);
                  this.pendingAction = 0;
                  break;
                //check for scrolling actions 
                case Canvas.UP: // up
                  // messageScroll changes in whole font heights from 0 and never goes above 0, so
                  // the text cannot scroll past its top.
                  if (this.messageScroll <0){
                    this.messageScroll+=this.textRenderer.getFontHeight();
                  }
                  break;
                case Canvas.DOWN: // down
                  // Scrolls down only while, after the step, a whole messageHeight of the rendered
                  // text is left below paint's source window top; directly drawn messages have no
                  // image, so they do not scroll down this way.
                  if ((this.messageImage != null) && ((this.messageImage.getHeight()+this.messageScroll-this.textRenderer.getFontHeight())>=this.messageHeight)){
                    this.messageScroll-=this.textRenderer.getFontHeight();
                  }
                  break;
                default:
                  break;
              }
            } else {
              switch (this.pendingAction) {
              case -7:
                // Next button 
                this.screen = 4;
                // reset pending action to prevent confusion with drawMenu
                this.pendingAction = 0;
                break;
              case -6: // previous button
                switch (this.panelMode) {
                case 0:
                  // normal exit
                  if (this.screen == 2){
                    // Previous on the plain map ends the MIDlet; on other map states it clears
                    // searchResults and selectedPlace and shows the map.
                    this.midlet.notifyDestroyed();
                  } else {
                    // just cancel search results
                    this.searchResults = null;
                    this.selectedPlace = null;
                    this.screen = 2;
                    // re-initialize menu items
                    this.currentMenu = this.searchMenuItems;
                  }
                  break;
                // Previous while placing leaves placing mode and restores the search menu and
                // normal scroll speed.
                case 1:
                  //cancel
                  this.panelMode = 0;
                  this.currentMenu = this.searchMenuItems;
                  this.resetRegisterMenu();
                  break;
                case 2:
                  //normal, just cancel 
                  this.panelMode=1;
                  this.currentMenu = this.registerMenuItems;
                  break;
                default:
                  break;
                }
                // reset pending action to prevent confusion with drawMenu
                this.pendingAction = 0;
                // also reset var
                this.submenuIndex = 0;
                break;
              // Direction keys move the map by scrollStep only while the map's near edge stays on
              // the far side of the screen centre; UP stops once offsetY + 10 would reach half the
              // screen height.
              case Canvas.UP:

                // check that we are not at the map edge
                if ((this.offsetY + this.scrollStep) < (this.getHeight() / 2)) {
                  // adjust offset by scroll step
                  this.offsetY += this.scrollStep;
                  doRefresh = true;
                }
                break;
              case Canvas.LEFT:
                // check that we are not at the map edge
                if ((this.offsetX + this.scrollStep) < (this.getWidth() / 2)) {
                  // adjust offset by scroll step
                  this.offsetX += this.scrollStep;
                  // set refresh flag
                  doRefresh = true;
                }
                break;
              case Canvas.RIGHT:

                // check that we are not at the map edge
                if (((this.offsetX - this.scrollStep)
                    + (this.columnsPerZoom[this.zoomLevel] * this.tileSize)) > (this.getWidth() / 2)) {
                  // adjust offset by scroll step
                  this.offsetX -= this.scrollStep;
                  // set refresh flag
                  doRefresh = true;
                }
                break;
              case Canvas.DOWN:
                // check that we are not at the map edge
                if (((this.offsetY - this.scrollStep)
                    + (this.rowsPerZoom[this.zoomLevel] * this.tileSize)) > (this.getHeight() / 2)) {
                  this.offsetY -= this.scrollStep;
                  // set refresh flag
                  doRefresh = true;
                }
                break;
              // Select on the map opens the main menu; while placing, it opens the name editor.
              case 8: // select
                switch (this.panelMode) {
                case 0:
                  // show the main menu
                  this.screen = 8;
                  break;
                case 1:
                  // enter the place name
                  this.panelMode = 2;
                  break;
                case 2:
                  this.panelMode = 0;
                  break;
                default:
                  break;
                }
                this.pendingAction = 0;
                break;
              // zoomLevel changes here first; reloadTiles then uses the previous level to keep the
              // centre point fixed.
              case Canvas.KEY_NUM1: // zoomout,previous button

                if (this.zoomLevel > 0) {
                  this.zoomLevel--;
                  doRefresh = true;
                }
                break;
              case Canvas.KEY_NUM2:
                // open the search canvas
                this.screen = 16;
                this.pendingAction = 0;
                break;
              case Canvas.KEY_NUM3: // zoomin,next button
                this.errorLog = "3 - Zoomin";
                if (this.zoomLevel < this.maxZoom) {
                  this.zoomLevel++;
                  doRefresh = true;
                }
               
                break;
              // Key 4 toggles the layer box between hidden (-1) and its first entry.
              case Canvas.KEY_NUM4: // side panel
                if (this.layerIndex == -1){
                  this.layerIndex = 0;
                } else { 
                  this.layerIndex = -1;
                }
                // reset pending action to prevent confusion with drawMenu
                this.pendingAction = 0;
                break;
              case Canvas.KEY_NUM5:
                // show the menu
                this.screen = 8;
                // reset pending action to prevent confusion with drawMenu
                this.pendingAction = 0;
                break;
              default:
                break;
              }
            }
            // check if we need to reload tiles
            if (doRefresh == true) {
              // if zoom, show slider
              if ((this.pendingAction == Canvas.KEY_NUM3)
                  || (this.pendingAction == Canvas.KEY_NUM1)) {
                // The zoom slider stays up for 50 loop steps, about two and a half seconds.
                this.showingMessage = true;
                this.messageTimer = 50;
              }
              // reloadTiles reads pendingAction to know which edge to refill, so it must run
              // before the action is cleared below.
              this.reloadTiles();
            }
            
            // reset pending action to prevent repetitions of zoom
            if ((this.pendingAction == Canvas.KEY_NUM3)
                || (this.pendingAction == Canvas.KEY_NUM1)
                || (this.pendingAction == 8)) {
              // Zoom and select fire once per press; direction actions stay set so a held key
              // keeps scrolling.
              this.pendingAction = 0;
            }

            this.repaint();
            this.serviceRepaints();
          } else {
            switch (this.pendingAction) {
              case -7: // next
              case 8:
                // The editor closes only after a successful save of a non-empty name; otherwise it
                // stays open and keeps the text.
                if ((this.searchText.length()>0) && (this.saveLocation())){
                  this.panelMode = 0;
                  this.searchText = new StringBuffer("");
                  this.currentMenu = this.searchMenuItems;
                  this.pendingAction = 0;
                  this.resetRegisterMenu();
                }
                this.repaint();
                this.serviceRepaints();
                break;
              // Back from the editor returns to placing mode with the register menu and keeps the
              // typed text.
              case -6: // previous button
                this.panelMode = 1;
                this.currentMenu = this.registerMenuItems;
                this.pendingAction = 0;
                break;
              default:
                break;
            }
          }
          break;
        // Side menu: the action is always cleared at the end of this case, so each press moves or
        // activates once.
        case 4:
          // menu screen, check current sub menu level
          if (this.pendingAction == Canvas.UP) {
            // With the sub menu open, up and down flip between its two rows; otherwise the
            // highlight moves with wrap-around, so up from 0 goes to the last entry.
            if (this.optionIndex != -1) {
              // we have a sub menu, toggle sub menu option
              this.optionIndex = (byte) ((this.optionIndex == 0) ? 1 : 0);
            } else {
              // decrease menu counter
              this.submenuIndex = (byte) ((this.submenuIndex - 1 < 0) ? this.currentMenu.length - 1
                  : this.submenuIndex - 1);
            }
          } else if (this.pendingAction == Canvas.DOWN) {
            if (this.optionIndex != -1) {
              // we have a sub menu, toggle sub menu option
              this.optionIndex = (byte) ((this.optionIndex == 0) ? 1 : 0);
            } else {
              // increase menu counter
              this.submenuIndex = (byte) ((this.submenuIndex + 1 < this.currentMenu.length) ? this.submenuIndex + 1
                  : 0);
            }
          } else if ((this.pendingAction == -7) || (this.pendingAction == 8)) {
            // In the register menu, the first entry opens the name editor and the second toggles
            // the scroll speed between 10 and 2; both return to the map screen.
            if (this.panelMode!=0){
              // we are in the register place menu
              switch (this.submenuIndex) {
              case 0:
                // enter the place name
                this.panelMode=2;
                break;
              case 1:
                // toggle the scroll speed
                if (this.scrollStep == 10){
                  this.scrollStep = 2;
                  this.registerMenuItems[1]="\u062d\u0631\u06a9\u062a \u0633\u0631\u06cc\u0639";
                } else {
                  this.scrollStep = 10;
                  this.registerMenuItems[1]="\u062d\u0631\u06a9\u062a \u0622\u0647\u0633\u062a\u0647";
                }
                break;
              default:
                break;
              }
              // load main drawing screen
              this.screen = 2;
            } else if (this.optionIndex != -1) {
              // a sub menu was displayed, the search item index is one lower
              // in the results menu
              if (this.searchResults != null) {
                // Results menu entries sit one index higher than search menu entries, so after the
                // decrement, results entry 1 maps to mode 1 at the hand-off.
                this.submenuIndex--;
              }
              this.screen = 16;
            } else if (this.searchResults != null) {
              // results menu
              switch (this.submenuIndex) {
              case 0:
                // return to the results
                this.screen = 16;
                this.optionIndex = -1;
                break;
              case 1:
                // place search, show options
                this.optionIndex = 0;
                break;
              case 2:
                // street search, show options
                this.optionIndex = 0;
                break;
              case 3:
                // register a place
                this.screen = 2;
                this.panelMode = 1; // register mode
                this.currentMenu = this.registerMenuItems;
                this.submenuIndex = 0;
                break;
              case 4:
                // main menu
                this.screen = 8;
                break;
              default:
                break;
              }
            } else {
              // no search results
              switch (this.submenuIndex) {
              case 0:
                // place search, show options
                this.optionIndex = 0;
                break;
              case 1:
                // street search, show options
                this.optionIndex = 0;
                break;
              case 2:
                // register a place
                this.screen = 2;
                this.panelMode = 1; // register mode
                this.currentMenu = this.registerMenuItems;
                this.submenuIndex = 0;
                break;
              case 3:
                // main menu
                this.screen = 8;
                break;
              default:
                break;
              }
            }
          } else if (this.pendingAction == -6) {
            // Previous returns to the most specific view still set: results first, then a chosen
            // place, else the plain map.
            if (searchResults != null) {
              // we are in search mode, display results
              this.screen = 32;
            } else if (this.selectedPlace != null){
              // we are showing a place, return to place
              this.screen = 256;
            } else {
              // return to map
              this.screen = 2;
            }
          } else if ((this.pendingAction == Canvas.RIGHT)) {
            // RIGHT, which pointerPressed also sends, closes an open sub menu.
            if (this.optionIndex != -1) {
              // a sub menu was displayed, cancel sub menu
              this.optionIndex = -1;
            }
          }

          // reset pending action
          this.pendingAction = 0;
          this.repaint();
          this.serviceRepaints();
          break;

        case 8:
          // check direction
          if (this.pendingAction == Canvas.LEFT) {
            // menuIndex is a byte that goes from 0 to -1 and then wraps to the last of the eleven
            // entries; RIGHT wraps with the modulo.
            this.menuIndex--;
            if (this.menuIndex < 0) {
              this.menuIndex = (byte)(this.mainMenuItems.length-1);
            }
          } else if (this.pendingAction==Canvas.RIGHT){
            this.menuIndex++;
            this.menuIndex = (byte) (this.menuIndex % this.mainMenuItems.length);
          } else if ((this.pendingAction==8) || (this.pendingAction==-7)) {
            // load appropriate screen base on menuIndex value
            switch (this.menuIndex){
              // Entry 0 hands off to the place list at the next loop step; entries 1 to 9 switch
              // to the map with a full-screen message; entry 10 ends the MIDlet.
              case 0:
                // my places
                this.screen = 128;
                break;
              case 1:
                // privacy
                this.screen = 2;
                this.message = "\u062d\u0641\u0627\u0638\u062a \u0627\u0632 \u062d\u0631\u064a\u0645 \u062e\u0635\u0648\u0635\u064a \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0643\u0646\u0646\u062f\u06af\u0627\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0646\u0642\u0634\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062a\u0647\u0631\u0627\u0646 \u0643\u0647 \u062a\u0648\u0633\u0637 \u0634\u0631\u06a9\u062a \u0646\u0645\u0648\u0646\u0647 \u062a\u0647\u064a\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0628\u0647 \u0634\u0643\u0644 \u0645\u062f\u0648\u0646 \u062f\u0631 \u0622\u062f\u0631\u0633 \u0632\u06cc\u0631 \u0642\u0631\u0627\u0631 \u062f\u0627\u0631\u062f";
                this.messageFullScreen = true;
                this.rightLabel = "\u062a\u0627\u06cc\u06cc\u062f";
                break;
              case 2:
                // terms and conditions
                this.screen = 2;
                this.message = "\u0634\u0631\u0627\u064a\u0637 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u0648 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0646\u0642\u0634\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062a\u0647\u0631\u0627\u0646 \u0643\u0647 \u062a\u0648\u0633\u0637 \u0634\u0631\u06a9\u062a \u0646\u0645\u0648\u0646\u0647 \u062a\u0647\u064a\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0628\u0647 \u0634\u0643\u0644 \u0645\u062f\u0648\u0646 \u062f\u0631 \u0622\u062f\u0631\u0633 \u0632\u06cc\u0631 \u0642\u0631\u0627\u0631 \u062f\u0627\u0631\u062f";
                this.messageFullScreen = true;
                this.rightLabel = "\u062a\u0627\u06cc\u06cc\u062f";
                break;
              case 3:
                // about
                this.screen =2;
                this.loadTextResource("ab");
                break;
              case 4:
                // short cut
                this.screen =2;
                this.loadTextResource("sc");
                break;
              case 5:
                // help
                this.screen =2;
                this.loadTextResource("hl");
                break;
              case 6:
                // register
                this.screen =2;
                this.loadTextResource("rg");
                break;
              case 7:
                // update
                this.screen = 2;
                this.loadTextResource("ud");
                break;
              case 8:
                // scale
                this.screen = 2;
                this.loadTextResource("sl");
                break;
             case 9:
                // features
                this.screen = 2;
                this.loadTextResource("ft");
                break;
              case 10:
                // exit
                this.screen = 2;
                this.midlet.notifyDestroyed();
                
                break;
             default:
               break;
            }
          
          } else {
            // return to last screen
            if (this.searchResults!=null){
              this.screen = 32;
            } else if (this.selectedPlace != null) {
              this.screen = 256;
            } else {
              this.screen = 2;
            }
          }
          this.pendingAction = 0; 
          this.repaint();
          this.serviceRepaints();
          break;
        // Confirming the prompt sends the registration SMS and clears the prompt text, labels and
        // full-screen flag so the map shows again.
        case 64:
          if ((this.pendingAction==8)){
            // confirmed, send the registration
            this.screen = 2;
            this.pendingAction = 0;
            this.sendRegistrationSms();
            // clear message
            this.message = "";
            this.messageFullScreen = false;
            this.leftLabel = "";
            this.rightLabel = "";
            this.repaint();
            this.serviceRepaints();
          }
                       
          break;
        default:
          break;
        }

      }

      // check if scrolling just stopped
      if (this.scrolling){
        // After a drag, one repaint follows once 25 ms pass without another drag step, and then
        // scrolling is cleared.
        long cTime = System.currentTimeMillis();
        if ((cTime-lastScrollTime)>25){
          // just stopped scrolling
          this.repaint();
          this.serviceRepaints();
          this.scrolling = false;
          this.lastScrollTime = cTime;
        }
      }
      
      // decrease timer for splash screen and zoom slider
      if (this.messageTimer > 0) {
        // messageTimer serves both the splash (100 steps) and the zoom slider (50 steps); the
        // screen code decides which one ends at zero.
        this.messageTimer--;
        if (this.messageTimer == 0) {
          if (this.screen==1){
            // end of splash screen, check if we need to send
            // a registration SMS
            this.screen = 2;
            this.repaint();
            this.serviceRepaints();
            // The prompt appears only after the splash, and only when the setting store holds no
            // record, so it comes back on later starts until a send is recorded.
            if (!hasRegistration()){
            	this.screen = 64;
            }
          } else {
            this.showingMessage = false;   
          }
          this.repaint();
          this.serviceRepaints();
        }
      }
      
      // decrease timer for layer selector switch
      if (this.layerIndex!=-1 && this.layerTimer > 0) {
        this.layerTimer--;
        if (this.layerTimer == 0) {
          // Wraps from the last layer name back to 0.
          this.layerIndex = (byte) ((this.layerIndex+1 == this.layerNames.length)?0:this.layerIndex+1);
          // reset timer
          this.layerTimer = 100;
          this.repaint();
          this.serviceRepaints();
        }
      }
      
      // decrease blink counter
      if (this.panelMode != 0){
        // blinkCounter runs only outside normal mode. Repaints are forced only at counts 9 and 20,
        // near the two points where the target's visibility flips.
        this.blinkCounter--;
        if (this.blinkCounter==0){
          this.blinkCounter = 20;
        }
        if ((this.blinkCounter ==9) || (this.blinkCounter ==20)){
          this.repaint();
          this.serviceRepaints();
        }
      }
      
      // calculate the loop duration
      endTime = System.currentTimeMillis();
      // Steps shorter than 50 ms sleep for the rest, which paces scrolling (10 px per step, at
      // most about 200 px per second) and every timer.
      duration = endTime - startTime;
      if (duration < 50) {
        try {
          Thread.sleep(50 - duration);
        } catch (Exception eSleep) {
          // ignore errors
          errorLog = eSleep.getMessage() + "\n" + eSleep.toString();
          eSleep.printStackTrace();
        }
      }
    }
  }

  
  
  /**
   * Draws maxZoom + 1 stepped bars along the bottom, each 3 px taller than the last, orange up to
   * the current zoom and grey after. For a 240 px screen, stepWidth = (240 - (20 + 10)) / 6 = 35
   * and left = (240 - 210) / 2 = 15.
   */
  private void drawZoomSlider(Graphics backGraphics){
    // creates a zoom slider
    int border = 20;
    
    // calculate the maximum width of each of the zoom steps
    // using the current screen dimensions, to add a border
    // around the zoom slider
    int stepWidth = (this.getWidth()-(border+this.maxZoom*2))/(this.maxZoom+1);
    int left = (this.getWidth()-((this.maxZoom+1)*stepWidth))/2;
    for (int index=0;index<=maxZoom;index++){
      if (index<=this.zoomLevel){
        backGraphics.setColor(255,128,0);
      } else {
        backGraphics.setColor(100,100,100);
      }

      // draw a filled step
      backGraphics.fillRect(left+index*stepWidth,this.getHeight()-35-index*3,stepWidth-1,6+index*3);
      // The triangle slopes each bar's top up toward the next step's height, so the bars read as a
      // ramp.
      backGraphics.fillTriangle(left+index*stepWidth,this.getHeight()-35-index*3,left+(index+1)*stepWidth-1,this.getHeight()-35-index*3,left+(index+1)*stepWidth-1,this.getHeight()-35-(index+1)*3);
      
      backGraphics.setColor(100,100,100);
      // draw the step border
      backGraphics.drawLine(left+index*stepWidth,this.getHeight()-35-index*3,left+index*stepWidth,this.getHeight()-35+6);
      backGraphics.drawLine(left+index*stepWidth,this.getHeight()-35+6,left+(index+1)*stepWidth-2,this.getHeight()-35+6);
      backGraphics.drawLine(left+(index+1)*stepWidth-2,this.getHeight()-35+6,left+(index+1)*stepWidth-2,this.getHeight()-35-(index+1)*3);
      backGraphics.drawLine(left+(index+1)*stepWidth-2,this.getHeight()-35-(index+1)*3,left+index*stepWidth,this.getHeight()-35-index*3);
    }

 
  }
  
  /**
   * This method is used to handle physical pointer pressed events.
   * 
   * @param px
   *          x coordinate pixels on the screen
   * @param py
   *          y coordinate pixels on the screen
   */
  protected final void pointerPressed(int px, int py) {
    // Taps on map screens become a pendingAction or a stored press point; a few, such as opening
    // the side menu, change screen directly.
    if ((this.screen == 2) || (this.screen == 32) || (this.screen == 256)) {
      if ((this.panelMode==0) || (this.panelMode == 1)){
        // check if on the bottom panel
        if (py < this.getHeight()-this.textRenderer.getFontHeight()){
          //check if on a zoom button
          if ((px>5) && (px<5+this.zoomIcons[0].getWidth()) && (py>5) && (py<5+this.zoomIcons[0].getHeight())){
                // Zoom buttons are stacked at 5,5: the upper one is zoom in (key 3) and the lower
                // one zoom out (key 1), matching drawZoomButtons.
                this.pendingAction = Canvas.KEY_NUM3;
          } else if ((px>5) && (px<5+this.zoomIcons[0].getWidth()) && (py>5+this.zoomIcons[0].getHeight()) && (py<5+2*this.zoomIcons[0].getHeight())){
                this.pendingAction = Canvas.KEY_NUM1;
              } else {
               // map scrolling
               this.pressX = px;
               // Any other tap on the map stores the point, which pointerDragged needs before it
               // scrolls.
               this.pressY = py;
              }
        } else { 
          // bottom panel
          if (this.message.length()>0){
            // perform a message action
            if (px > (this.getWidth()-this.textRenderer.getTextWidth(this.rightLabel)-10)){
              // Bottom-bar zones match where paint draws the labels: the right label's width plus
              // 10 from the right, and the left label's width plus 10 from the left.
              this.handleMessageAction(this.rightLabel);
            } else if (px<(this.textRenderer.getTextWidth(this.leftLabel)+10)){
              this.handleMessageAction(this.leftLabel);
            }
          } else {
            if (this.panelMode==1){
              // check if menu or cancel was pressed
              if (px>(this.getWidth()-this.textRenderer.getTextWidth("\u0645\u0646\u0648")-10)){
                // The menu label opens the side menu directly; the left label sends previous to
                // the loop, which cancels placing.
                this.screen = 4;
              } else if (px<(this.textRenderer.getTextWidth("\u0627\u0646\u0635\u0631\u0627\u0641")+10)){
                // previous
                this.pendingAction = -6;
              }
            } else if (this.panelMode==0){
              // check if menu, cancel or exit was clicked
              if (px>(this.getWidth()-this.textRenderer.getTextWidth("\u0645\u0646\u0648")-10)){
                //clicked on menu
                this.screen = 4;
              } else if (px<((this.screen==2)?(this.textRenderer.getTextWidth("\u062e\u0631\u0648\u062c")+10):(this.textRenderer.getTextWidth("\u062d\u0630\u0641 \u0645\u06a9\u0627\u0646")+10))){
                // previous
                this.pendingAction = -6;
              }
            }
          }
        }
      } else if (this.panelMode==2){
        // check if on the menu panel
        if (py < this.getHeight()-this.textRenderer.getFontHeight()){
          // Above the keyboard area only the key icon reacts, by toggling the keyboard; taps on
          // the keyboard area count only while it is shown.
          if (py< this.keyboardTop){
            // check if on the keyboard icon
            int top = getHeight()/2 -100;
            int left = (this.getWidth() - Math.min(this.getWidth()-10, 250))/2;
            if ((px<left+5+this.keyIcon.getWidth()) && (px>left+5) && (py<top+42+this.keyIcon.getHeight()) && (py>top+42)){
              if (keyboardVisible==1){
                keyboardVisible=2;
              } else { 
                keyboardVisible=1;
              }
            }
          } else if ((py<keyboardTop+keyboardHeight) && (this.keyboardVisible==2)){
            // on the keyboard
            int row = (py-keyboardTop)/keyCellSize;
            // Cell from position: with keyboardTop 231 and keyboardLeft 18, a tap at 60,250 gives
            // row (250 - 231) / 17 = 1 and column (60 - 18) / 17 = 2.
            int column = (px-keyboardLeft)/keyCellSize;
            // Rows may be shorter than twelve cells, so taps past a row's last key, or left of the
            // grid, are ignored.
            if ((px >= keyboardLeft) && (column < PlaceSearchCanvas.keypadLayout[row].length)){
              // check if pressed back or save or space
              if ((row==0) && (column ==11)){
               // delete key
               if (this.searchText.length()>0){
                 // Cells 0,11 and 2,11 carry drawKeyboard's delete and enter marks and act as
                 // delete and save, and cell 3,9 adds a space. Save is sent only for a non-empty
                 // name.
                 this.searchText = searchText.deleteCharAt(searchText.length()-1);
               }
              } else if ((row==2) && (column ==11)){
                // pressed save button
                if (this.searchText.length()!=0){
                  this.pendingAction = 8;
                }
              } else if ((row==3) && (column ==9)){
                // space
                this.searchText = this.searchText.append(" ");
              } else {
                // add letter to the text
                this.searchText = this.searchText.append(PlaceSearchCanvas.keypadLayout[row][column]);
              }
              this.repaint();
              this.serviceRepaints();
            }
          }
        } else {
          // bottom panel
          // check if we pressed save or back
          if (px > (this.getWidth()-textRenderer.getTextWidth("\u0630\u062e\u06cc\u0631\u0647")-10)){
            // save button, store coordinates
            this.pendingAction = 8;
          } else if (px<(this.textRenderer.getTextWidth("\u0628\u0627\u0632\u06af\u0634\u062a")+10)){
            // back, undo last action
            this.pendingAction = -6;
          }
        }
      }
      this.repaint();
      this.serviceRepaints();
    } else if (this.screen==4) {
      // check if pressed outside the menu
      if (py < this.getHeight() - (this.currentMenu.length * (this.textRenderer.getFontHeight()+6))){
        // keep pressed location
        if ((this.searchResults != null)){
          this.screen = 32;
        } else if (this.selectedPlace != null){
          this.screen = 256;
        } else {

          this.screen = 2;
        }
        // Tapping above the menu closes it and keeps the press point, so the same touch can go on
        // to drag the map.
        this.pressX = px;
        this.pressY = py;
        this.repaint();
        this.serviceRepaints();
        return;
      
      } else {
        // With the sub menu open, a tap inside its 120 px wide, two-row box picks a row and
        // selects. A tap anywhere else sends Canvas.RIGHT, which closes it.
        if (optionIndex >= 0){
          //clicked on a sub menu item
          // adjust left position
          int left = this.getWidth()-240;
          if (left<0){
            left = 0;
          }
          
          // The sub menu's top lines up with the highlighted menu row, matching drawMenu.
          int top =  this.getHeight()-(this.currentMenu.length-submenuIndex)*(this.textRenderer.getFontHeight()+6);
          if (((py>top) && (py<top+2*(this.textRenderer.getFontHeight()+6))) && (px>left) && (px<left+120)){
            // in area of sub menu
            if ((py-top)>this.textRenderer.getFontHeight()+6){
              this.optionIndex = 1;
            } else {
              this.optionIndex = 0;
            }
            this.pendingAction = 8;
          } else {
            // clear sub menu
            this.pendingAction = Canvas.RIGHT;
            return;
          }
        } else {
          // Taps left of the 120 px menu column close the menu, like a tap above it.
          if (px<(this.getWidth()-120)){
            // cancel
            if (this.searchResults != null){
              this.screen = 32;
            } else if (this.selectedPlace != null){
              this.screen = 256;
            } else {

              this.screen = 2;
            }
            this.pressX = px;
            this.pressY = py;
            this.repaint();
            this.serviceRepaints();
            return;
          }
          // rows are counted from the bottom of the menu
          int rows = (this.getHeight()-py)/(this.textRenderer.getFontHeight()+6);
          // Rows count upward from the screen bottom at font height plus 6 each. With a 20 px font
          // on a 320 px screen, a tap at y 300 gives 20 / 26 = 0, the lowest entry.
          if (this.panelMode!=0){
            // we are in the register place menu
            switch (rows) {
            case 0:
              this.submenuIndex = 1;
              this.pendingAction = 8;
              break;
            case 1:
              this.submenuIndex = 0;
              this.pendingAction = 8;
              break;
            default:
              break;
            }
          } else if (this.searchResults!=null){
            // results menu
            switch (rows) {
            case 4:
              this.submenuIndex = 0;
              this.pendingAction = 8;
              break;
            case 3:
              this.submenuIndex = 1;
              this.pendingAction = 8;
              break;
            case 2:
              this.submenuIndex = 2;
              this.pendingAction = 8;
              break;
            case 1:
              this.submenuIndex = 3;
              this.pendingAction = 8;
              break;
            case 0:
              // The lowest entry goes through the map state: action 8 on screen 2 in normal mode
              // opens the main menu, which the keyboard path does directly.
              this.screen = 2;
              this.pendingAction = 8;
              break;
            default:
              break;
            }
          } else {
              // no search results
              switch (rows) {
              case 3:
                this.submenuIndex = 0;
                this.pendingAction = 8;
                break;
              case 2:
                this.submenuIndex = 1;
                this.pendingAction = 8;
                break;
              case 1:
                this.submenuIndex = 2;
                this.pendingAction = 8;
                break;
              case 0:
                this.screen = 2;
                this.pendingAction = 8;
                break;
              default:
                break;
              }
          }
        }
      }
    } else if (this.screen==8){
      // check if tapped the next icon or the prev. Icon
      if (py<this.getHeight()-this.textRenderer.getFontHeight()){
        // Arrow hit boxes repeat the positions used when paint draws the arrows.
        if ((px>(this.getWidth()-this.nextIcon.getWidth()-10)) && (px<this.getWidth()-10) && (py>(this.getHeight()-this.nextIcon.getHeight())/2) && (py<(this.getHeight()-this.nextIcon.getHeight())/2+this.nextIcon.getHeight())){
          // go to the next menu item
          this.pendingAction = Canvas.RIGHT;
        } else if ((px>10) && (px<this.prevIcon.getWidth()+10) && (py>(this.getHeight()-this.prevIcon.getHeight())/2) && (py<(this.getHeight()-this.prevIcon.getHeight())/2+this.prevIcon.getHeight())){
          // return to previous menu item
          this.pendingAction = Canvas.LEFT;
        } 
      } else {
        // tapped on the bottom bar
        if (px>(this.getWidth()-(this.textRenderer.getTextWidth("\u0627\u0646\u062a\u062e\u0627\u0628")+10))){
          this.pendingAction = 8;
          return;
        } else if (px<(this.textRenderer.getTextWidth("\u0628\u0627\u0632\u06af\u0634\u062a")+10)){
          this.pendingAction = -6;
          return;
        }
      }
    } else if (this.screen ==64){
      // check if pressed OK
      if (py > this.getHeight()-this.textRenderer.getFontHeight()){
        // Only the right part of the bottom bar confirms; no other tap is handled on the prompt.
        if (px>(this.getWidth()-this.textRenderer.getTextWidth("\u0627\u0646\u062a\u062e\u0627\u0628")-10)){
          // we got ok
          this.pendingAction = 8;
        }
      }
    }
  }

  /**
   * This method is used to handle physical pointer released events.
   * 
   * @param px 
   *          x coordinate pixels on the screen
   * @param py
   *          y coordinate pixels on the screen
   */
  protected final void pointerReleased(int px, int py) { 
    // Zeroing both marks for pointerDragged that no press is active.
    this.pressX = 0;
    this.pressY = 0;
  }

  /**
   * This method is used to handle physical pointer dragged events.
   * 
   * @param px
   *          x coordinate pixels on the screen
   * @param py
   *          y coordinate pixels on the screen
   */
  protected final void pointerDragged(int px, int py) {
    // if we had a pointer click
    if ((this.pressX == 0) || (this.pressY == 0)) {
      // Needs a press point from pointerPressed, so a press at x 0 or y 0 never starts a drag.
      return;
    }

    boolean doRefresh = false;
    int offset;
    
    switch (this.screen) {
    case 2:
    case 32:
    case 256:
      if (this.panelMode==2){
        // no pointer dragging on key screen
        return;
      }
      
      // check for horizontal dragging
      offset = Math.abs(px - this.pressX);

      // Moves shorter than scrollStep - 5 are ignored (5 px at normal speed); at slow speed the
      // threshold is -3, so every move counts.
      if (offset>(this.scrollStep-5)){
      
        // The map follows the finger by the full distance, within the same edge limits as key
        // scrolling.
        if (px > this.pressX) {
          // check if we are not at the map edge
          if ((this.offsetX + offset) < (this.getWidth() / 2)) {
            // adjust offset by drag distance
            this.offsetX += offset;
            doRefresh = true;
            // set event type
            this.pendingAction= Canvas.LEFT;
            
            //set scrolling flag
            this.scrolling = true;
            this.lastScrollTime = System.currentTimeMillis();
          }
        } else if (px < this.pressX) {
          // check that we are not at the map edge
          if (((this.offsetX - offset) + (this.columnsPerZoom[this.zoomLevel] * this.tileSize)) > (this.getWidth() / 2)) {
            // adjust offset by drag distance
            this.offsetX -= offset;
            doRefresh = true;
            // set event type
            this.pendingAction = Canvas.RIGHT;
            //set scrolling flag
            this.scrolling = true;
            this.lastScrollTime = System.currentTimeMillis();
          }
        }
        
        // update last location
        this.pressX = px;
      }

    // check for vertical dragging
    offset = Math.abs(py - this.pressY);

    // Vertical dragging is checked on its own, so a diagonal move can shift both offsets in one
    // event.
    if (offset>(this.scrollStep-5)){
      if (py > this.pressY) {
        // check if we are not at the top edge
        if ((this.offsetY + offset) < (this.getHeight() / 2)) {
          // adjust offset by drag distance
          this.offsetY += offset;
          doRefresh = true;
          // set event type
          this.pendingAction = Canvas.UP;
          
          //set scrolling flag
          this.scrolling = true;
          this.lastScrollTime = System.currentTimeMillis();
        }
      } else if (py < this.pressY) {
        // check that we are not at the map edge
        if (((this.offsetY - offset) + (this.rowsPerZoom[this.zoomLevel] * this.tileSize)) > (this.getHeight() / 2)) {
          // adjust offset by drag distance
          this.offsetY -= offset;
          doRefresh = true;
          
          // set event type
          this.pendingAction = Canvas.DOWN;
          //set scrolling flag
          this.scrolling = true;
          this.lastScrollTime = System.currentTimeMillis();
        }
      }
      this.pressY = py;
    }

    // Tiles are refilled once per event, and the action is then cleared so the loop does not
    // scroll again by scrollStep.
    if (doRefresh) {
      this.reloadTiles();

      this.pendingAction = 0;
    }
      
      break;
    default:
      break;
    }
  }

 
  /**
   * Stacks zoom in over zoom out at the top-left, at the positions pointerPressed tests.
   */
  private void drawZoomButtons(Graphics backGraphics){
    int step = this.zoomIcons[0].getHeight();
    backGraphics.drawImage(this.zoomIcons[0],5,5,20);
    backGraphics.drawImage(this.zoomIcons[1],5,step+5,20);
  }

  /**
   * Draws the side menu as a 120 px column at the bottom right, one row of font height plus 6 per
   * entry, with the submenuIndex row in orange. When optionIndex is not -1, it also draws a
   * two-row sub menu to the left, aligned with that row.
   */
  private void drawMenu(Graphics backGraphics){
    backGraphics.setColor(255,255,255);
    backGraphics.fillRect(this.getWidth()-120,this.getHeight()-this.currentMenu.length*(this.textRenderer.getFontHeight()+6),120,this.currentMenu.length*(this.textRenderer.getFontHeight()+6));
    backGraphics.setColor(255,149,51);
    backGraphics.fillRect(this.getWidth()-120,this.getHeight()-(this.currentMenu.length-submenuIndex)*(this.textRenderer.getFontHeight()+6),120,this.textRenderer.getFontHeight()+6);
    backGraphics.setColor(204,204,204);
    backGraphics.drawRect(this.getWidth()-120,this.getHeight()-this.currentMenu.length*(this.textRenderer.getFontHeight()+6),120,this.currentMenu.length*(this.textRenderer.getFontHeight()+6));
    for (int index=0;index<this.currentMenu.length;index++){
        this.textRenderer.drawText(this.currentMenu[index],this.getWidth()-5,this.getHeight()-(this.currentMenu.length-index)*(this.textRenderer.getFontHeight()+6)+3, 24, backGraphics);
    }
    
    // The sub menu starts 240 px from the right edge, or at 0 on narrower screens, where it
    // overlaps the menu column.
    if (this.optionIndex!=-1){
      // adjust left position
      int left = this.getWidth()-240;
      if (left<0){
        left = 0;
      }
      // draw the sub menu
      backGraphics.setColor(255,255,255);
      backGraphics.fillRect(left,this.getHeight()-(this.currentMenu.length-submenuIndex)*(this.textRenderer.getFontHeight()+6),120,2*(this.textRenderer.getFontHeight()+6));
      backGraphics.setColor(255,149,51);
      // The orange sub menu row is offset by optionIndex rows from the highlighted menu row.
      backGraphics.fillRect(left,this.getHeight()-(this.currentMenu.length-submenuIndex-optionIndex)*(this.textRenderer.getFontHeight()+6),120,this.textRenderer.getFontHeight()+6);
      for (int index=0;index<this.optionItems.length;index++){
        this.textRenderer.drawText(this.optionItems[index],left+120-5,this.getHeight()-(this.currentMenu.length-submenuIndex-index)*(this.textRenderer.getFontHeight()+6)+3, 24, backGraphics);
      }
      backGraphics.setColor(204,204,204);
      backGraphics.drawRect(left,this.getHeight()-(this.currentMenu.length-submenuIndex-optionIndex)*(this.textRenderer.getFontHeight()+6),120,this.textRenderer.getFontHeight()+6);
      
    }
  }
  

  /**
   * Labels depend on panelMode, and in normal mode the left label also depends on screen;
   * pointerPressed sizes its tap zones with the same strings.
   */
  private void drawBottomBar(Graphics backGraphics){
      backGraphics.setColor(255,255,255);
      backGraphics.fillRect(0,this.getHeight()-this.textRenderer.getFontHeight(),this.getWidth(),this.getHeight()-this.textRenderer.getFontHeight());
      backGraphics.setColor(204,204,204);
      backGraphics.drawRect(0, this.getHeight()-this.textRenderer.getFontHeight(),this.getWidth(),this.getHeight()-this.textRenderer.getFontHeight());
      
      // set Text
      switch (this.panelMode) {
      case 0:
        this.textRenderer.drawText("\u0645\u0646\u0648",this.getWidth()-10,this.getHeight()-this.textRenderer.getFontHeight(),24,backGraphics);
        // draw an exit or delete button based on current screen
        if (this.screen==32){
          // draw delete search button
          this.textRenderer.drawText("\u062d\u0630\u0641 \u062c\u0633\u062a\u062c\u0648", this.textRenderer.getTextWidth("\u062d\u0630\u0641 \u062c\u0633\u062a\u062c\u0648")+5, this.getHeight()-this.textRenderer.getFontHeight(),24,backGraphics);
        } else if (this.screen==256){
          // draw delete location
          this.textRenderer.drawText("\u062d\u0630\u0641 \u0645\u06a9\u0627\u0646", this.textRenderer.getTextWidth("\u062d\u0630\u0641 \u0645\u06a9\u0627\u0646")+5, this.getHeight()-this.textRenderer.getFontHeight(),24,backGraphics);
        } else {
          this.textRenderer.drawText("\u062e\u0631\u0648\u062c", this.textRenderer.getTextWidth("\u062e\u0631\u0648\u062c")+5, this.getHeight()-this.textRenderer.getFontHeight(),24,backGraphics);
        }
        break;
      case 1:
        // registration panel
        this.textRenderer.drawText("\u0645\u0646\u0648",this.getWidth()-10,this.getHeight()-this.textRenderer.getFontHeight(),24,backGraphics);
        this.textRenderer.drawText("\u0627\u0646\u0635\u0631\u0627\u0641",this.textRenderer.getTextWidth("\u0627\u0646\u0635\u0631\u0627\u0641")+5,this.getHeight()-this.textRenderer.getFontHeight(),24,backGraphics);
        break;
      case 2:
        // name of place panel
        this.textRenderer.drawText("\u0630\u062e\u06cc\u0631\u0647",this.getWidth()-10,this.getHeight()-this.textRenderer.getFontHeight(), 24, backGraphics);
        this.textRenderer.drawText("\u0628\u0627\u0632\u06af\u0634\u062a",textRenderer.getTextWidth("\u0628\u0627\u0632\u06af\u0634\u062a")+5, this.getHeight()-this.textRenderer.getFontHeight(), 24, backGraphics);
        break;
      default:
        break;
          }
  }
  
  /**
   * Sets the offsets so the given map point lands at the screen centre, then rebuilds the grid
   * from the first visible column and row. At zoom 0, a point giving pixelX0 100 on a 240 px
   * screen yields offsetX -(100 - 120) = 20, so columnOffset stays 0.
   */
  private void centerOn(int mapX,int mapY){
    // calculate the centre coordinates in screen coord system
    int diffX0 = mapX - this.originOffsets[0];
    int diffY0 = mapY - this.originOffsets[1]; 
    int pixelX0 = (int) (diffX0 / this.zoomScales[this.zoomLevel]);
    int pixelY0 = (int) (diffY0 / this.zoomScales[this.zoomLevel]);
    // convert pixels to screen coordinate system                      
    int YCoord0 = tileSize * this.rowsPerZoom[this.zoomLevel] - pixelY0;
        
    // calculate offset
    offsetX = -(pixelX0  - this.getWidth() / 2);
    offsetY = -(YCoord0  - this.getHeight() / 2);

    // calculate X and Y offsets from the topleft
    int columnOffset;
    // Unlike the zoom branch of reloadTiles, a non-negative offset here starts the grid at column
    // 0.
    if (offsetX < 0) {
      columnOffset = Math.abs(this.offsetX)/tileSize;
    } else {
      columnOffset = 0;
    }

    int rowOffset;
    if (this.offsetY < 0) {
      rowOffset = Math.abs(this.offsetY)/tileSize;
    } else {
      rowOffset = 0;
    }

    // create tile array
    this.buildTiles();
    // persist tile with calculated offset
    for (int xIndex = 0; xIndex < tilesX; xIndex++) {
      for (int yIndex = 0; yIndex < tilesY; yIndex++) {
        this.tiles[xIndex][yIndex].setY(columnOffset + xIndex);
        this.tiles[xIndex][yIndex].setX(rowOffset + yIndex);
        // reload image
        this.tiles[xIndex][yIndex].setIcon(this.loadTileImage(this.tiles[xIndex][yIndex].getY(), this.tiles[xIndex][yIndex].getX()));
      }
    }
  }

  /**
   * Shows a box at the top right with the current layer name and, over the key icon, the key
   * character for that entry.
   */
  private void drawLayerSelector(Graphics backGraphics){
    int iconWidth = this.keyIcon.getWidth();
    int left = this.getWidth()-10-36-23;
    int keyLeft = left+5;
    backGraphics.setColor(255,255,255);
    backGraphics.fillRect(this.getWidth()-165,10,165,23);
    backGraphics.setColor(145,145,145);
    backGraphics.drawRect(this.getWidth()-165,10,165,23);

    //set text
    this.textRenderer.setFontType((byte)1);
    this.textRenderer.drawText("\u0643\u0644\u064a\u062f", this.getWidth()-2, 14, 24, backGraphics);
    // draw the key icon
    backGraphics.drawImage(this.keyIcon,keyLeft,6,20);
    // write the current layer info
    this.textRenderer.drawText(layerNames[layerIndex], left, 14, 24, backGraphics);
    this.textRenderer.setFontType((byte)2);
    // get current key value
    int value = -1;
    // Key codes of the shortcut keys, drawn as their characters 3, 1, 2, 5, # and 4: the keys
    // keyPressed maps to those actions.
    switch (this.layerIndex) {
      case 0:
        value = Canvas.KEY_NUM3;
        break;
      case 1:
        value = Canvas.KEY_NUM1;
        break;
      case 2:
        value = Canvas.KEY_NUM2;
        break;
      case 3:
        value = Canvas.KEY_NUM5;
        break;
      case 4:
        value = Canvas.KEY_POUND;
        break;
      case 5:
        value = Canvas.KEY_NUM4;
        break;
      default:
        break;
    }
    // write the key value on the key icon
    this.textRenderer.drawText(String.valueOf((char)value), keyLeft+(iconWidth+this.textRenderer.getTextWidth(String.valueOf((char)value)))/2, 12, 24, backGraphics);
  }
 
  /**
   * On pointer devices, draws the keypadLayout grid with keyCellSize cells starting at
   * keyboardLeft and keyboardTop; on other devices, draws keyboardImage as a key help picture.
   */
  private void drawKeyboard(Graphics backGraphics){
    if (this.hasPointerEvents()){
      backGraphics.setColor(234,234,234);
      backGraphics.fillRect(0,keyboardTop,this.getWidth(),keyboardHeight);
      backGraphics.setColor(184,184,184);
      // draw the keys
      textRenderer.setFontType((byte)1);
      for (int yIndex=0;yIndex<PlaceSearchCanvas.keypadLayout.length;yIndex++){
        for (int xIndex=0;xIndex<PlaceSearchCanvas.keypadLayout[yIndex].length;xIndex++){
          // draw an empty rectangle
          backGraphics.drawRect(keyboardLeft+xIndex*keyCellSize,keyboardTop+yIndex*keyCellSize,keyCellSize, keyCellSize);
          //draw the text
          this.textRenderer.drawText(PlaceSearchCanvas.keypadLayout[yIndex][xIndex],keyboardLeft+(xIndex+1)*keyCellSize-(keyCellSize-this.textRenderer.getTextWidth(PlaceSearchCanvas.keypadLayout[yIndex][xIndex]))/2,keyboardTop+yIndex*keyCellSize, 24, backGraphics);
        }
      }

      textRenderer.setFontType((byte)2);
      // draw the delete and enter symbols
      backGraphics.setColor(0,0,0);
      // Marks in column 11: the arrow at row 0 is delete, and the one at row 2 (five half cells
      // down) is enter. These are the cells pointerPressed treats as delete and save.
      backGraphics.fillRect(keyboardLeft+11*keyCellSize+(keyCellSize/2),keyboardTop+keyCellSize/2-1,6,5);
      backGraphics.fillTriangle(keyboardLeft+11*keyCellSize+(keyCellSize)/5,keyboardTop+keyCellSize/2+1,keyboardLeft+11*keyCellSize+(keyCellSize)/2,keyboardTop+keyCellSize/2-4,keyboardLeft+11*keyCellSize+(keyCellSize/2),keyboardTop+keyCellSize/2+6);
      backGraphics.fillRect(keyboardLeft+11*keyCellSize+(keyCellSize/2)+3,keyboardTop+5*keyCellSize/2-5,3,5);
      backGraphics.fillRect(keyboardLeft+11*keyCellSize+(keyCellSize/2),keyboardTop+5*keyCellSize/2-1,6,5);
      backGraphics.fillTriangle(keyboardLeft+11*keyCellSize+(keyCellSize)/5,keyboardTop+5*keyCellSize/2+1,keyboardLeft+11*keyCellSize+(keyCellSize)/2,keyboardTop+5*keyCellSize/2-4,keyboardLeft+11*keyCellSize+(keyCellSize/2),keyboardTop+5*keyCellSize/2+6);
      // draw border
      backGraphics.drawRect(0,keyboardTop,this.getWidth(),keyboardHeight);
    } else {
      // draw the keypad help image
      backGraphics.drawImage(keyboardImage,(getWidth()-keyboardImage.getWidth())/2, getHeight()-keyboardImage.getHeight()-this.textRenderer.getFontHeight()+6, 20);
    }
  }

  /**
   * First press of a digit in the editor: 0 appends a space and 2 to 9 append the first character
   * of that key's group, which the multi-tap cycle then advances; 1 appends nothing.
   */
  private void appendLetter(int key){
    switch (key) {
    case Canvas.KEY_NUM0:
      this.searchText = this.searchText.append(' ');
      break;
    case Canvas.KEY_NUM2:
      this.searchText = this.searchText.append('\u062c');
      break;
    case Canvas.KEY_NUM3:
      this.searchText = this.searchText.append('\u0627');
      break;
    case Canvas.KEY_NUM4:
      this.searchText = this.searchText.append('\u0637');
      break;
    case Canvas.KEY_NUM5:
      this.searchText = this.searchText.append('\u0633');
      break;
    case Canvas.KEY_NUM6:
      this.searchText = this.searchText.append('\u062f');
      break;
    case Canvas.KEY_NUM7:
      this.searchText = this.searchText.append('\u0647');
      break;
    case Canvas.KEY_NUM8:
      this.searchText = this.searchText.append('\u0644');
      break;
    case Canvas.KEY_NUM9:
      this.searchText = this.searchText.append('\u0641');
      break;
    default:
      break;
    }
  }
  
  /**
   * Maps QWERTY letter codes of either case to one character code each; any other code comes back
   * unchanged.
   */
  public static int toPersianKey(int key){
    int lKey = key;
      switch (key) {
       case 65:
       case 97:
         lKey = 1588;//ش
         break;
       case 66:
       case 98:
        lKey = 1584;//ذ
        break;
       case 67:
       case 99:
         lKey = 1586;//ز
         break;
       case 68:
       case 100:
         lKey = 1740;//ی
         break;
       case 69:
       case 101:
         lKey = 1579;//ث
         break;
       case 70:
       case 102:
         lKey = 1576;//ب
         break;
       case 71:
       case 103:
         lKey = 1604;//ل
         break;
       case 72:
       case 104:
         lKey = 1575;//ا
         break;
       case 73:
       case 105:
         lKey = 1607;//ه
         break;
       case 74:
       case 106:
         lKey = 1578;//ت
         break;
       case 75:
       case 107:
         lKey = 1606;//ن
         break;
       case 76:
       case 108:
         lKey = 1605;//م
         break;
       case 77:
       case 109:
         lKey = 1574;//ئ
         break;
       case 78:
       case 110:
         lKey = 1583;//د
         break;
       case 79:
       case 111:
         lKey = 1582;//خ
         break;
       case 80:
       case 112:
         lKey = 1581;//ح
         break;
       case 81:
       case 113:
         lKey = 1590;//ض
         break;
       case 82:
       case 114:
         lKey = 1602;//ق
         break;
       case 83:
       case 115:
         lKey = 1587;//س
         break;
       case 84:
       case 116:
         lKey = 1601;//ف
         break;
       case 85:
       case 117:
         lKey = 1593;//ع
         break;
       case 86:
       case 118:
         lKey = 1585;//ر
         break;
       case 87:
       case 119:
         lKey = 1589;//ص
         break;
       case 88:
       case 120:
         lKey = 1591;//ط
         break;
       case 89:
       case 121:
         lKey = 1594;//غ
         break;
       case 90:
       case 122:
         lKey = 1592;//ظ
         break;
       default:
         break;
      } 
      
    return lKey;
  }
  
  /**
   * Each marker is drawn at getY() * tileSize + offsetX across and getX() * tileSize + offsetY
   * down, so getY() holds the column and getX() the row throughout this class.
   */
  private void drawTiles(Graphics g){
    try {
      for (byte xIndex = 0; xIndex < this.tilesX; xIndex++) {
        for (byte yIndex = 0; yIndex < this.tilesY; yIndex++) {
          g.drawImage(tiles[xIndex][yIndex].getIcon(),
              (tiles[xIndex][yIndex].getY() * tileSize) + offsetX,
              (tiles[xIndex][yIndex].getX() * tileSize) + offsetY, 20);
        }
      }
    } catch (Exception eDraw) {
      // ignore errors
      errorLog = eDraw.getMessage() + "\n" + eDraw.toString();
      eDraw.printStackTrace();
    }
  }
  
  
  
  /**
   * Sends one SMS with device details and then adds a record to the setting store; if the send
   * throws, nothing is recorded, so hasRegistration stays false.
   */
  private void sendRegistrationSms() {
    String destination = "sms://30000000";
    MessageConnection smsconn;
    TextMessage msg;
    try {
            smsconn = (MessageConnection) Connector.open(destination);
            msg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(destination);
            // The payload joins the platform property, the key mapper platform, screen width,
            // screen height and MIDlet version with @@.
            msg.setPayloadText(System.getProperty("microedition.platform")+"@@"+this.keyMapper.getPlatform()+"@@"+this.getWidth()+"@@"+this.getHeight()+"@@"+this.midlet.getAppProperty("MIDlet-Version"));
            smsconn.send(msg);
            // remember the registration
            RecordStore rs;
            // The record's content is never read back; hasRegistration only counts records.
            rs = RecordStore.openRecordStore("setting",true);
            String mReg = "registered";
            rs.addRecord(mReg.getBytes(), 0, mReg.getBytes().length);
            rs.closeRecordStore();
    } catch (IOException e) {
        errorLog+=e.getMessage();
        return;
    } catch (RecordStoreException e) {
     errorLog+=e.getMessage();
     return;
    } catch (Throwable t){
    errorLog+=t.getMessage();
      return;
    }
  }
  
  
  /**
   * True once the setting store holds any record; a store error counts as not registered, so the
   * prompt shows again.
   */
  private static boolean hasRegistration(){
    boolean hasData = false;
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("setting",true);
      if (rs.getNumRecords()>0){
        hasData = true;
      }
    } catch (RecordStoreException e) {
      hasData = false;
    }
  
    return hasData;
  }

  /**
   * Restores the normal scroll speed and the matching second label of the register menu; called
   * whenever placing mode ends.
   */
  private void resetRegisterMenu(){
    this.scrollStep = 10;
    this.registerMenuItems[1]="\u062d\u0631\u06a9\u062a \u0622\u0647\u0633\u062a\u0647";
  }
  
  
  /**
   * Draws a label box with a pointer above the small target icon at x, y.
   */
  private void drawCallout(int x,int y,String label,Graphics g){
    //shorten the label until it fits on the screen
    int width = this.textRenderer.getTextWidth(label);
    // Drops two characters per pass until the label fits within the screen width minus 20.
    while (width > (this.getWidth()-20)) {
      label = label.substring(0, label.length()-2);
      width = this.textRenderer.getTextWidth(label);
    }
      
    width +=20;
    if (width > this.getWidth()) {
      width = this.getWidth()-10;
    }
       
    // The 40 px box plus the 20 px pointer make 60 px, so top = y - 60 - half the icon height puts
    // the pointer tip at the icon's top edge.
    int top = y-(60+this.targetSmallIcon.getHeight()/2);
    int left = x - width/2;
      
    g.setColor(255,255,255);
    g.fillRect(left,top,width,40);
    g.setColor(145,145,145);
    g.drawRect(left,top,width,40);
    g.setColor(255,255,255);
    g.fillTriangle(left+(width-40)/2,top+40,left+(width-40)/2+40,top+40,left+(width-40)/2+20,top+40+20);
    g.setColor(145,145,145);
    g.drawLine(left+(width-40)/2,top+40,left+(width-40)/2+20,top+40+20);
    g.drawLine(left+(width-40)/2+40,top+40,left+(width-40)/2+20,top+40+20);

          
    g.setColor(255,149,51);
    g.fillRect(left+2,top+2,width-3,37);
    g.fillTriangle(left+(width-36)/2,top+40-1,left+(width-36)/2+36,top+40-1,left+(width-36)/2+18,top+40+18-1);
    // Centred on the place's pixel position, which may lie off screen; then only part of the
    // callout, or none of it, shows.
    g.drawImage(this.targetSmallIcon,x,y,Graphics.HCENTER|Graphics.VCENTER);
    //draw text
    this.textRenderer.drawText(label,left+width-10,top+10,24,g);
  }
  
 /**
  * Decides what a bottom-bar action does to the current message by comparing its content. The
  * first fixed text closes only on the left label, the registration prompt closes on the right
  * label and sends the SMS, and any other message is cleared whichever label was pressed.
  */
 private void handleMessageAction(String pressedLabel){
   if(message.equals("\u062f\u0631 \u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648")){
     if (pressedLabel.equals(this.leftLabel)){
       this.message="";
       this.leftLabel="";
     }
   } else if(message.equals("\u06a9\u0627\u0631\u0628\u0631 \u06af\u0631\u0627\u0645\u06cc \u0636\u0645\u0646 \u062a\u0634\u06a9\u0631 \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u0645\u0627 \u0627\u06cc\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0627\u0632 \u0637\u0631\u06cc\u0642 \u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645\u06a9 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0634\u0645\u0627 \u0631\u0627 \u062b\u0628\u062a \u0645\u06cc \u0646\u0645\u0627\u06cc\u062f \u0644\u0637\u0641\u0627 \u062f\u0631 \u0635\u0648\u0631\u062a \u0645\u0634\u0627\u0647\u062f\u0647 \u067e\u06cc\u0627\u0645 \u062a\u0648\u0633\u0637 \u06af\u0648\u0634\u06cc \u0622\u0646 \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f")){
     // Confirming the prompt from the map sends the SMS here, as the screen 64 case in run does.
     if (pressedLabel.equals(this.rightLabel)){
         this.message="";
          this.rightLabel="";
          this.messageFullScreen = false;
          // go back to main screen
          this.screen = 2;
          this.sendRegistrationSms();
          this.repaint();
          this.serviceRepaints();
    }
   } else {
     // Full reset, including height, scroll and the full-screen flag, so the next message is
     // measured and placed anew.
     this.message="";
     this.messageHeight=0;
     this.rightLabel="";
     this.leftLabel ="";
     this.messageFullScreen = false;
     this.messageScroll = 0;
     
   }
   
   //resets image
   this.messageImage = null;
   
 }
  
 /**
  * Stores the map point under the screen centre, with the typed name, in the myplaces store;
  * returns true only after the record is added.
  */
 private boolean saveLocation(){
   boolean saved = false;
   try {
     // get center coordinates in map coordinates
     int centreX = -this.offsetX + this.getWidth() / 2;
     int centreY = -this.offsetY + this.getHeight() / 2;
     // Pixels to map units at the current zoom, the reverse of the conversion in paint. At zoom 0
     // with offsets 0 on 240x320, the centre 120,160 gives X = 120 * 194 + origin X and Y = (256 -
     // 160) * 194 + origin Y.
     int sX1 = (int)(centreX*this.zoomScales[this.zoomLevel]) + this.originOffsets[0];
     int sY1 = (int)((tileSize * this.rowsPerZoom[this.zoomLevel] - centreY) * this.zoomScales[this.zoomLevel]) + this.originOffsets[1];
     
     RecordStore rs = RecordStore.openRecordStore("myplaces",true);
     
     // append a record
     ByteArrayOutputStream bos = new ByteArrayOutputStream();
     
     DataOutputStream dos = new DataOutputStream(bos);
     // Record layout: an int character count, two bytes per character from writeChars, then int X
     // and int Y. A 3-character name takes 4 + 6 + 4 + 4 = 18 bytes.
     dos.writeInt(this.searchText.toString().length());
     dos.writeChars(this.searchText.toString());
     dos.writeInt(sX1);
     dos.writeInt(sY1);
     dos.close();
     
     rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
     
     // This confirmation is one of the fixed messages that paint draws directly.
     this.message="\u0645\u0634\u062e\u0635\u0627\u062a \u0645\u062d\u0644 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f";
     this.rightLabel = "\u062a\u0627\u06cc\u06cc\u062f";
     // return flag
     saved  =true;
      
     this.errorLog+="C="+rs.getNumRecords()+", ";
     rs.closeRecordStore();
   } catch (RecordStoreException e) {
   
     e.printStackTrace();
   } catch (Throwable t){
     
      t.printStackTrace();
   }
   return saved;
 }
 
 
 
 /**
  * Reads the whole resource in 500-byte chunks, decodes it as UTF-8 and shows it full screen with
  * a right label. On any failure, including a missing resource, message ends up empty, so nothing
  * is shown.
  */
 private void loadTextResource(String resName){
   // read a UTF-8 text resource and show it as a full screen message
   try {
     InputStream is = this.getClass().getResourceAsStream("/"+resName);
     ByteArrayOutputStream os = new ByteArrayOutputStream();
     byte buffer[] = new byte[500];
     int wBytes = is.read(buffer);
     while (wBytes!=-1){
       os.write(buffer,0,wBytes);
       wBytes=is.read(buffer);
     }
     is.close();
     // The first decoded character is dropped before display.
     this.message =  new String(os.toByteArray(),0,os.toByteArray().length,"utf-8");
 
     // skip the first character
     this.message =this.message.substring(1);    
     this.messageFullScreen = true;
     this.rightLabel = "\u062a\u0627\u06cc\u06cc\u062f";
   } catch (Throwable e) {
   
     e.printStackTrace();
     this.message ="";
   }
 }
 
 
}
