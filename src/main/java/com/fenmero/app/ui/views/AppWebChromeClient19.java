package com.fenmero.app.ui.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.ui.activities.BaseAppActivity;

/**
 * Chrome client below API 21. AppWebChromeClient21 adds the Lollipop file chooser on top of it.
 */
class AppWebChromeClient19 extends WebChromeClient {
    // Logger.
    private static final String logTag = "Fenmero_" + AppWebChromeClient19.class.getSimpleName();

    /**
     * Used for its context and link routing. Callbacks may pass a different WebView, such as the
     * throw-away window.
     */
    final AppWebView webView;

    AppWebChromeClient19(AppWebView webView) {
        this.webView = webView;
    }

    /**
     * Asks the activity (BaseAppActivity's file chooser receiver) to start the chooser; the
     * activity hands the result to the callback kept in BaseAppActivity.
     */
    void showFileChooser(Intent chooserIntent) {
        Intent intent = new Intent(BaseAppActivity.INTENT_ACTION_SHOW_FILE_CHOOSER);
        intent.putExtra("intent", chooserIntent);
        LocalBroadcastManager.getInstance(webView.getContext()).sendBroadcast(intent);
    }

    // <input type="file"> before Lollipop (not part of the public API, called by the web view).
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // Kept statically for the activity. A second chooser before the result overwrites the
        // pending callback.
        BaseAppActivity.sUploadFile = uploadFile;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // An empty accept type allows any file type.
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        showFileChooser(Intent.createChooser(intent, null));
    }

    /**
     * target=_blank and window.open: the URL of the new window is caught by a throw-away web view
     * and handled as a link that requires a visible toolbar (TARGET_BLANK in the contents config).
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Never attached to the screen. Only its first navigation is used, and then it is
        // destroyed.
        final WebView newWindow = new WebView(view.getContext());
        newWindow.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView window, String url) {
                webView.openTargetBlank(url);
                window.destroy();
                return true;
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWindow);
        // Must come after setWebView so the engine loads the new window into it. Returning true
        // reports that a window was created.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        webView.closeWindow();
    }
}
