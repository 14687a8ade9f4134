/*
 * Plain holder for a center coordinate with latitude and longitude spans.
 */
package com.fenmero.app.addon.maps;

public class MapRegion {
    public MapCoordinate center;
    public double latitudeDelta;
    public double longitudeDelta;
}
