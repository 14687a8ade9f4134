/*
 * Plain mutable holder for a map camera: its center, zoom, corners, heading and tilt.
 */
package com.fenmero.app.addon.maps;

public class MapCameraPosition {
    public MapCoordinate center;
    public double zoomFactor;
    public MapCoordinate northEast;
    public MapCoordinate southWest;
    public double heading;
    public double tilt;
}
