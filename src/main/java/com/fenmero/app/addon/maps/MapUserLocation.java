/*
 * Wraps a single MapCoordinate in a plain mutable public field.
 */
package com.fenmero.app.addon.maps;

public class MapUserLocation {
    public MapCoordinate coordinate;
}
