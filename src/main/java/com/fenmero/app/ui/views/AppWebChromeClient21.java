/*
 * On API 21 and later, a page's <input type="file"> is answered through the platform file chooser:
 * the callback is parked in BaseAppActivity and the chooser intent built from the page's accept
 * parameters is sent.
 */
package com.fenmero.app.ui.views;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.fenmero.app.ui.activities.BaseAppActivity;

@TargetApi(21)
class AppWebChromeClient21 extends AppWebChromeClient19 {
    // Logger.
    private static final String logTag = "Fenmero_" + AppWebChromeClient21.class.getSimpleName();

    AppWebChromeClient21(AppWebView webView) {
        super(webView);
    }

    // <input type="file">
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Stored before the broadcast, because the activity answers that broadcast and gives the
        // picked files to this callback.
        BaseAppActivity.sFilePathCallback = filePathCallback;
        showFileChooser(fileChooserParams.createIntent());
        return true;
    }
}
