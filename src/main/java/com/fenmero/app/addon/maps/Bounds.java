/*
 * Declares an empty class with no fields or methods.
 */
package com.fenmero.app.addon.maps;

public class Bounds {
}
