/*
 * Switches a rectangle banner layout between a web view that holds the ad and an image view shown
 * when there is no ad, finding every view by resource name at runtime. showBanner loads the ad
 * into the web view through a WebAdPanel kept for the handler's lifetime, then sends message 502
 * with the ad view through DelayedMessenger.
 */
package ad.control.view;

import android.app.Activity;
import android.view.View;

import ad.control.DelayedMessenger;
import app.ad.popup.AdPopupInfo;
import ad.fullscreen.view.RectangleBannerView;
import ads.panel.WebAdPanel;
import ads.util.PolyLogger;

/**
 * このクラスの責務はレクタングルバナー広告を表示及びハンドリングすることです。
 */
public class RectangleBannerHandler extends DelayedMessenger {
	
	private WebAdPanel helper = new WebAdPanel();
	
	public RectangleBannerHandler(MessageCallback callback) {
		super(callback);
	}

	/**
	 * noAd=true hides the web view and shows the image view, false does the reverse, and the
	 * container is made visible either way; only the no-ad case logs a debug string. The layout
	 * must contain all three ids, or findViewById returns null and the visibility call throws.
	 */
	private void setBannerVisibility(RectangleBannerView adView, boolean noAd) {
		if (adView == null) {
			return;
		}
		Activity activity = adView.getActivity();
		final int webViewId = activity.getResources().getIdentifier("rectangle_banner_web_view", "id", activity.getPackageName());
		final int imageViewId = activity.getResources().getIdentifier("rectangle_banner_image_view", "id", activity.getPackageName());
		final int bannerContainerId = activity.getResources().getIdentifier("rectangle_banner_container", "id", activity.getPackageName());
		adView.getFsAdViewLayout().findViewById(webViewId).setVisibility(noAd ? View.GONE : View.VISIBLE);
		adView.getFsAdViewLayout().findViewById(imageViewId).setVisibility(noAd ? View.VISIBLE : View.GONE);
		adView.getFsAdViewLayout().findViewById(bannerContainerId).setVisibility(View.VISIBLE);
		if (!noAd) {
			return;
		}
    	final int stringId = activity.getResources().getIdentifier("create_no_ad_view", "string", activity.getPackageName());
    	PolyLogger.logDebugResource(adView.getContext(), stringId);
	}
	
	/** 広告なしの表示に切り替える */
	public void showNoAd(RectangleBannerView adView) {
		setBannerVisibility(adView, true);
	}

	public void showBanner(RectangleBannerView adView, AdPopupInfo item) {
		setBannerVisibility(adView, false);
		Activity activity = adView.getActivity(); 
		int id = activity.getResources().getIdentifier("rectangle_banner_web_view", "id", activity.getPackageName());
		helper.showInView(adView, id, item);
		sendMessage(502, adView);
	}
}
