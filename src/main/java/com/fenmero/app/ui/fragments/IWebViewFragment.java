/*
 * Callbacks for a page loaded into an AppWebView, given with its URL, and for closing.
 */
package com.fenmero.app.ui.fragments;

import com.fenmero.app.ui.views.AppWebView;

public interface IWebViewFragment {

	void onPageLoaded(final AppWebView webView, final String url);
	void onClose();
}
