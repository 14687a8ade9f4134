/*
 * WebAdPanel for interstitial ads. When a load succeeds, it makes the web view visible and
 * refreshes the info icon in the fragment tagged "interstitial_fragment". When the ad is clicked,
 * it passes the ad view to an InterstitialShower with message code 101, but only if that ad view
 * is an AdController.
 */
package ads.panel;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;

import app.ad.popup.AdPopupInfo;
import ad.control.view.InterstitialShower;
import ad.fullscreen.view.AdController;
import ad.fullscreen.view.BaseAdView;

// インタースティシャル用のWebAdPanel。
// クリック時にInterstitialShowerでダイアログを表示する
public class InterstitialWebView extends WebAdPanel {
    @Override
    protected void onShowSuccess(WebView webView, BaseAdView baseAdView, AdPopupInfo adPopupInfo) {
        // Any null argument aborts before the web view is made visible.
        if (webView == null) {
            return;
        }

        if (baseAdView == null) {
            return;
        }

        if (adPopupInfo == null) {
            return;
        }

        // WebViewを表示する
        webView.setVisibility(View.VISIBLE);

        // インタースティシャルのFragmentにあるinfoアイコンを更新する
        Activity activity = baseAdView.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("interstitial_fragment");

        // At this point the web view is already visible, so a missing fragment skips only the icon
        // update.
        if (fragment == null) {
            return;
        }

        // getView can be null; updateInfoIcon returns early in that case.
        View view = fragment.getView();

        InfoIconHelper.updateInfoIcon(view, adPopupInfo);
    }

    @Override
    protected void onClick(BaseAdView baseAdView, Fragment currentFragment, AdPopupInfo adPopupInfo) {
        // instanceof is false for null, so a null baseAdView is ignored as well.
        if (!(baseAdView instanceof AdController)) {
            return;
        }

        InterstitialShower interstitialShower = new InterstitialShower(baseAdView);

        interstitialShower.sendMessage(101, baseAdView);
    }
}
