/*
 * Plain mutable holder for one map marker's settings: identity, titles, position, icon given as a
 * path or a bitmap, anchors, appearance, visibility, popup anchor and text styling. It contains no
 * logic.
 */
package com.fenmero.app.addon.maps;

import android.graphics.Bitmap;

public class MapMarker {
    public String identifier;
    public String title;
    public String subTitle;
    public MapCoordinate coordinate;
    public String iconPath;
    public Bitmap iconBitmap;
    public float anchorU;
    public float anchorV;
    public boolean draggable;
    public float hue;
    public float alpha;
    public float zIndex;
    public boolean visible;
    public float rotation;
    public boolean flat;
    public float popupAnchorU;
    public float popupAnchorV;
    public String text;
    public float textSize;
    public int textColor;
}
