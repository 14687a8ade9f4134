package ads.panel;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.GestureDetectorCompat;

import ad.control.AdEventDispatcher;
import ad.control.AdRequestHelper;
import ad.control.GestureEventListener;
import ad.fullscreen.view.BaseAdView;
import app.ad.enums.WebResource;
import app.ad.popup.AdPopupInfo;

/**
 * Represents a web-based ad panel
 */


public class WebAdPanel {

    /**
     * Looks for a webview with the specified id on the specified view
     * @param rootView desired view to search web view
     * @param webViewId desired web view identifier
     * @param adData ad data to supply the given web view with
     * @return a corresponding web view if found, null otherwise
     */
    public WebView findWebView(View rootView, int webViewId, AdPopupInfo adData) {
        if (rootView == null) {
            return null;
        }

        WebView webView = (WebView)rootView.findViewById(webViewId);

        if (webView == null) {
            return null;
        }

        // Without ad data the view is returned as found: not configured and with nothing loaded.
        if (adData == null) {
            return webView;
        }

        configureWebView(webView);

        return loadData(webView, adData);
    }

    /**
     * Loads data into the given web view
     * @param webView desired web view to load data into
     * @param adData source data to load on the given web view
     * @return a corresponding web view if it has been specified, null otherwise,
     * the web view unchanged if the given data source has not been specified
     */
    protected WebView loadData(WebView webView, AdPopupInfo adData) {
        if (webView == null) {
            return null;
        }

        if (adData == null) {
            return webView;
        }

        // The banner string is passed as page content to loadData, with the MIME type and charset
        // from WebResource.
        String data = UrlCompat.toCompatibleUrl(adData.getBannerUrl());
        webView.loadData(data, WebResource.MIME_TYPE.getValue(), WebResource.CHARACTER_SET.getValue());
        return webView;
    }

    protected void onAdReady(Fragment fragment, WebView webView, BaseAdView adView, AdPopupInfo adData) {
        // The client is set before the touch listener; both calls do nothing when no web view was
        // found.
        setClient(webView, adView, adData);
        setClickListener(webView, adView, fragment, adData);
    }

    public void show(Fragment source, BaseAdView adView, int webViewId, AdPopupInfo adData) {
        // A fragment without a view leads to a null web view, so nothing is configured or shown.
        View rootView = source.getView();
        WebView webView = findWebView(rootView, webViewId, adData);
        onAdReady(source, webView, adView, adData);
    }

    protected void configureWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        webView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript is turned on for all ad content loaded into this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setPadding(0, 0, 0, 0);
        webView.destroyDrawingCache();
        webView.setDrawingCacheEnabled(false);
        // Software rendering, together with the disabled drawing cache above, applies to every
        // panel configured here.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Handle unrecoverable situation during ad rendering on the given view
     * @param webView source of the issue
     * @param adView corresponding ad view
     */
    protected void onShowFailed(WebView webView, BaseAdView adView) {
        if (adView == null) {
            return;
        }

        // Events are sent with the ad view's activity as context.
        Context context = adView.getActivity();
        AdEventDispatcher.sendEvent(context, AdEventDispatcher.EventType.FAILURE_SHOW_AD, adView.getAdUnitId());
    }

    protected void setClickListener(WebView webView,
                                    BaseAdView adView,
                                    Fragment fragment,
                                    AdPopupInfo adData) {
        if (webView == null) {
            return;
        }

        // Taps are routed through the gesture detector to AdClickHandler, which calls back into
        // onClick on this panel.
        GestureDetectorCompat gestureDetector =
                new GestureDetectorCompat(adView.getActivity(),
                                new GestureEventListener(new AdClickHandler(this, adData, adView, fragment)));

        webView.setOnTouchListener(new PanelTouchListener(this, gestureDetector));
    }

    protected void onShowSuccess(WebView webView, BaseAdView adView, AdPopupInfo adData) {
        if (webView == null) {
            return;
        }

        webView.setVisibility(View.VISIBLE);

        // The base panel updates the info icon across the whole ad layout; TwinPanelAdPanel
        // narrows this to one side.
        View fsAdView = adView.getFsAdViewLayout();

        InfoIconHelper.updateInfoIcon(fsAdView, adData);

        AdEventDispatcher.sendEvent(webView.getContext(),
                AdEventDispatcher.EventType.SUCCESS_SHOW_AD, adView.getAdUnitId());

        // The impression is requested only after the page finished without a main-frame error.
        AdRequestHelper.requestImpression(adView.getContext(), adView.getAdUnitId(), adData);
    }

    public void showInView(BaseAdView adView, int webViewId, AdPopupInfo adData) {
        View rootView = adView.getFsAdViewLayout();
        WebView webView = findWebView(rootView, webViewId, adData);
        onAdLoaded(webView, adView, adData);
    }

    protected void onClick(BaseAdView adView, Fragment fragment, AdPopupInfo adData) {
        // A dialog hosting the ad is dismissed before the click URL is opened.
        if (fragment != null && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
        Context context = adView.getContext();
        // adData is read without a null check here.
        String clickableUrl = adData.getClickUrl();
        UrlLauncher.open(context, clickableUrl);
        AdEventDispatcher.sendEvent(context, AdEventDispatcher.EventType.SUCCESS_CLICK_AD, adView.getAdUnitId());
    }

    protected void onAdLoaded(WebView webView, BaseAdView adView, AdPopupInfo adData) {
        // A null fragment means no dialog is dismissed on click.
        onAdReady(null, webView, adView, adData);
    }

    protected void setClient(WebView webView, BaseAdView adView, AdPopupInfo adData) {
        if (webView == null) {
            return;
        }

        webView.setWebViewClient(new AdWebViewClient(this, adView,
                adData));
    }
}
