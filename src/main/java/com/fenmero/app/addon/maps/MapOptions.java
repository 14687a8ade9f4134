/*
 * Plain mutable holder for map settings. It holds on/off flags for controls, gestures and layers,
 * a style string paired with a hasStyle flag, a camera position and one of seven MapType values.
 */
package com.fenmero.app.addon.maps;

public class MapOptions {
    public enum MapType {
        STANDARD,
        SATELLITE,
        TERRAIN,
        HYBRID,
        SATELLITE_FLYOVER,
        HYBRID_FLYOVER,
        MUTED_STANDARD
    }

    public boolean zoomControls;
    public boolean scale;
    public boolean compass;
    public boolean zoomGesture;
    public boolean scrollGesture;
    public boolean tiltGesture;
    public boolean rotateGesture;
    public boolean buildings;
    public boolean indoor;
    public boolean traffic;
    public boolean toolbar;
    public boolean userLocationEnabled;
    public String style;
    public boolean hasStyle;
    public MapCameraPosition mapCameraPosition;
    public MapType type;
}
