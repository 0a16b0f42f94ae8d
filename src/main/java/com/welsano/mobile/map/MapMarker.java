/*
 * Pairs an icon image with x and y coordinates, with a getter and setter for each, so a marker can
 * be moved or given a new icon without creating another object. Nothing checks the values, so a
 * null icon or negative coordinates are kept as given.
 */
package com.welsano.mobile.map;

import javax.microedition.lcdui.Image;

/**
 * Defines a map marker. A map marker contains an icon and x,y coordinates.
 */
public final class MapMarker {
    /**
     * The image is held by reference; setIcon swaps the reference and makes no copy.
     */
    private Image icon;
    private int x, y;

    /**
     * Creates a new MapMarker object.
     * @param icon icon specific to this marker
     * @param x x-coordinate
     * @param y y-coordinate
     */
    public MapMarker(final Image icon, final int x, final int y) {
        this.icon = icon;
        this.x = x;
        this.y = y;
    }

    /**
     * Gets the y-coordinate of this marker.
     * @return y-coordinate
     */
    public final int getY() {
        return this.y;
    }

    /**
     * Sets the y-coordinate of this marker.
     * @param y y-coordinate
     */
    public final void setY(final int y) {
        this.y = y;
    }
    
    /**
     * Gets the icon.
     * @return icon
     */
    public final Image getIcon() {
        return this.icon;
    }

    /**
     * Sets the icon.
     * @param i new icon
     */
    public final void setIcon(final Image i) {
        this.icon = i;
    }

    /**
     * Gets the x-coordinate of this marker.
     * @return x-coordinate
     */
    public final int getX() {
        return this.x;
    }

    /**
     * Sets the x-coordinate of this marker.
     * @param x x-coordinate
     */
    public final void setX(final int x) {
        this.x = x;
    }
}
