/*
 * Base app version kept both as a number and as a dotted string.
 */
package com.fenmero.app;

public final class FenmeroVersion {

    public static final double BASE_APP_VERSION = 2.017003;
    public static final String BASE_APP_VERSION_STRING = "2.17.3";
}
