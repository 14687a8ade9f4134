/*
 * A lazily created singleton that picks a WebChromeClient class for the running Android version,
 * passing in the AppWebView it is for. Versions from 21 get AppWebChromeClient21, 19 and 20 get
 * AppWebChromeClient19, and anything older throws.
 */
package com.fenmero.app.ui.views;

import android.os.Build;
import android.webkit.WebChromeClient;

/***************************************************************************
 * WebChromeClientFactory
 *
 ***************************************************************************/
class WebChromeClientFactory {
    /***************************************************************************
     * InstanceHolder
     ***************************************************************************/

    private static final class InstanceHolder {

        /**
         * The holder class is initialized only on the first getInstance call, and JVM class
         * initialization ensures a single instance even across threads.
         */
        private static final WebChromeClientFactory instance = new WebChromeClientFactory();
    }

    /***************************************************************************
     * static member
     ***************************************************************************/

    static WebChromeClientFactory getInstance() {
        return InstanceHolder.instance;
    }

    /***************************************************************************
     * private constructor
     ***************************************************************************/
    private WebChromeClientFactory() {
    }

    /***************************************************************************
     * package method
     ***************************************************************************/

    WebChromeClient createClient(final AppWebView webView) {
        final int buildVersion = Build.VERSION.SDK_INT;
        // Checks run from newest to oldest, so the first version that matches wins.
        if (buildVersion >= Build.VERSION_CODES.LOLLIPOP) {
            return new AppWebChromeClient21(webView);
        } else if (buildVersion >= Build.VERSION_CODES.KITKAT) {
            return new AppWebChromeClient19(webView);
        } else {
            // Below API 19 there is no client, so callers get an unchecked exception.
            throw new RuntimeException();
        }
    }
}
