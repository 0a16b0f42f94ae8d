/*
 * Holds a place's name and its integer x and y coordinates. PlaceListCanvas.getSelectedPlace
 * builds one from the selected list row.
 */
package com.welsano.mobile.map;

/**
 * Place pojo.
 */
public final class Place {
    /**
     * There are no setters, so the values fixed in the constructor cannot change, and the fourth
     * constructor argument is never stored.
     */
    private String name;
    private int x, y;

    /**
     * Creates a new place class.
     * @param name name of place
     * @param x x-coordinate of geograhical position
     * @param y y-coordinate of geographical position
     * @param reserved not used
     */
    public Place(final String name, final int x, final int y, final int reserved) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    /**
     * Gets the name of a place.
     * @return name of place
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Gets the x-coordinate of a place.
     * @return x-coordinate
     */
    public final int getX() {
        return this.x;
    }

    /**
     * Gets the y-coordinate of a place.
     * @return y-coordinate
     */
    public final int getY() {
        return this.y;
    }
}
