/*
 * A lazily created singleton that returns an AppWebViewClient subclass matched to the running
 * Android version. The checks go from newest to oldest across four version bands, and versions
 * below 19 throw.
 */
package com.fenmero.app.ui.views;

import android.os.Build;

/***************************************************************************
 * WebViewClientFactory
 *
 ***************************************************************************/
class WebViewClientFactory {

    /***************************************************************************
     * InstanceHolder
     ***************************************************************************/

    private static final class InstanceHolder {

        /**
         * The holder is initialized on the first getInstance call only, and class initialization
         * yields one shared instance across threads.
         */
        private static final WebViewClientFactory instance = new WebViewClientFactory();
    }

    /***************************************************************************
     * static member
     ***************************************************************************/

    static WebViewClientFactory getInstance() {
        return WebViewClientFactory.InstanceHolder.instance;
    }

    /***************************************************************************
     * private constructor
     ***************************************************************************/
    private WebViewClientFactory() {
    }

    /***************************************************************************
     * package method
     ***************************************************************************/

    AppWebViewClient createClient() {
        // The first band that matches wins. For example, SDK 22 fails the 24 and 23 checks, passes
        // the 21 check, and gets AppWebViewClient21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new AppWebViewClient24();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new AppWebViewClient23();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AppWebViewClient21();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new AppWebViewClient19();
        } else {
            // Versions below 19 have no matching client and get an unchecked RuntimeException.
            throw new RuntimeException();
        }
    }
}
