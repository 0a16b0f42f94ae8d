/*
 * MIDlet entry point that shows the menu screen. The constructor gets the Display for this MIDlet.
 * startApp builds a MenuScreen, switches it to full-screen mode and makes it current. The pause,
 * destroy and command callbacks do nothing.
 */
package com.welsano.mobile.map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The class defines the midlet itself.
 */
public class MobileMap extends MIDlet implements CommandListener  {

    private Display display;
    private Canvas canvas;

    /**
     * Creates a new MobileMap object.
     */
    public MobileMap() {
        display = Display.getDisplay(this);
    }

    /**
     * Start application.
     */
    public void startApp() {
    	// startApp runs on every start or resume, so each call replaces the canvas with a fresh
    	// MenuScreen.
    	canvas = new MenuScreen(display, this);
    	canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
    }

    /**
     * Called when the midlet is paused. Does nothing.
     */
    public void pauseApp() {
    }

    /**
     * Destroy application.
     * @param unconditional true, if the midlet must be destroyed regardless of its state.
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Handles commands. Does nothing.
     * @param c command to handle
     * @param s displayable that has issued the command
     */
    public void commandAction(Command c, Displayable s) {
    }
}
