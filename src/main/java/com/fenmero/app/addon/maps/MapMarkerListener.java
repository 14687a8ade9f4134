/*
 * Declares an empty interface that has no methods to implement.
 */
package com.fenmero.app.addon.maps;

public interface MapMarkerListener {

}
