/*
 * Plain mutable holder for a single latitude and longitude pair.
 */
package com.fenmero.app.addon.maps;

public class MapCoordinate {
    public double latitude;
    public double longitude;
}
