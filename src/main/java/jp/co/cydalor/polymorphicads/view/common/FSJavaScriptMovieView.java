/*
 * A WebView that plays video ad HTML. It runs JavaScript, uses a software layer, and routes
 * navigation through MovieWebViewClient. loadHtmlData fills in the width placeholder and rewrites
 * protocol-relative apvdr.com links to https. It then wraps the markup in a zero-margin page,
 * converts it with UrlCompat and loads it. checkCallbackUrl turns visited URLs into MovieListener
 * events. onMeasure forces a 16:9 box.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import app.ad.enums.AdNetwork;
import app.ad.enums.WebResource;
import ads.util.DisplayUtil;
import ads.util.PolyLogger;
import ads.panel.UrlCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JavaScriptの実行が必要とされる動画再生に対応したWebView。
 */
public class FSJavaScriptMovieView extends WebView {

    public interface MovieListener {
        void onUrlRedirect(Uri uri);
        void onNoInventory();

    }

    MovieListener listener;
    /**
     * In the shown code this is only ever set to false. While it is false, checkCallbackUrl reacts
     * only to "noinventory".
     */
    boolean urlCheckEnabled;
    AdNetwork mediationType;
    private Context context;

    public FSJavaScriptMovieView(Context context) {
        this(context, null);
    }

    public FSJavaScriptMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupWebView();
    }

    private void setupWebView() {
        // 最初はURLチェックを無効にしておく
        urlCheckEnabled = false;
        // 動画再生に必要なJavascriptを許可する
        getSettings().setJavaScriptEnabled(true);
        // 横スクロールバーの削除
        setHorizontalScrollBarEnabled(false);
        // 縦スクロールバーの削除
        setVerticalScrollBarEnabled(false);
        setPadding(0, 0, 0, 0);

        // 描画キャッシュの無効化
        destroyDrawingCache();
        // The software layer type turns off hardware acceleration for this view only.
        setDrawingCacheEnabled(false);
        // HWアクセラレーションの無効化
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setWebViewClient(new MovieWebViewClient(this));
    }

    /** 動画用のhtmlテンプレで包む */
    private String wrapHtml(String data) {
        return new StringBuilder()
                .append("<html>")
                .append("<body ")
                .append("topmargin='0' bottommargin='0' ")
                .append("leftmargin='0' rightmargin='0'")
                .append(">")
                .append(data)
                .append("</body>")
                .append("</html>")
                .toString();
    }

    private String ensureHttps(String str) {
        Pattern compile = Pattern.compile("(http|https)://apvdr.com");
        Matcher m = compile.matcher(str);
        if (m.find()) {
            // ２重にhttpがつくのを防ぐ
            return str;
        } else {
            // 「//apvdr.com」を「https://apvdr.com」になるよう書き換え
            return str.replace("//apvdr.com", "https://apvdr.com");
        }
    }

    /**
     * Returns true only when a listener event fired; an empty URL, a missing listener or an
     * unmatched URL gives false. The "noinventory" check runs first, regardless of network or
     * urlCheckEnabled.
     */
    final boolean checkCallbackUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (listener == null) {
            return false;
        }

        PolyLogger.logDebug(context, "checkCallbackUrl  url : " + url);

        // noinventory判定
        if (url.indexOf("noinventory") != -1) {
            listener.onNoInventory();
            return true;
        }

        // For APP_CM, every URL outside the api.app-cm.co.jp host counts as a redirect. For
        // APP_VADOR, only URLs containing rd=true count. Other or null networks never redirect.
        if (mediationType == AdNetwork.APP_CM) {
            // AppCMの場合の特別対応
            // url判定が有効 && apiのurlではない場合
            if (urlCheckEnabled && url.indexOf("api.app-cm.co.jp") == -1) {
                Uri uri = Uri.parse(url);
                listener.onUrlRedirect(uri);
                return true;
            }
        } else if (mediationType == AdNetwork.APP_VADOR) {
            // AppVadorの場合の特別対応
            // url判定が有効 && rd=trueがURLに含まれている場合
            if (urlCheckEnabled && url.indexOf("rd=true") != -1) {
                Uri uri = Uri.parse(url);
                listener.onUrlRedirect(uri);
                return true;
            }
        }

        return false;
    }


    /** htmlに表示幅を埋め込み、テンプレで包んで読み込む */
    public void loadHtmlData(final String srcHtmlData) {
        // getWidth is the laid-out width in pixels, converted to dp here. Call this after layout
        // to get a non-zero width.
        final int width = DisplayUtil.dpWidth(getContext(), getWidth());

        // Every ${width} occurrence is replaced. For example, a 360 dp view turns "${width}" into
        // "360".
        String resizedHtml = srcHtmlData.replace("${width}", String.valueOf(width));
        PolyLogger.logDebug(context, "loadDataWithReplaceWidth data : " + srcHtmlData);

        // 互換な形でloadデータ
        String compatibleData = UrlCompat.toCompatibleUrl(wrapHtml(ensureHttps(resizedHtml)));
        loadData(compatibleData, WebResource.MIME_TYPE.getValue(), WebResource.CHARACTER_SET.getValue());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // are we horizontal or vertical?
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // A zero height from the spec falls back to normal WebView measuring, which also avoids
        // dividing by zero.
        if (height <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // A 2000×1000 box is wider than 16:9, so it keeps height 1000 and becomes 1777 wide. A
        // 1080×1920 box keeps width 1080 and becomes 607 tall. An exact 1920×1080 box is not wider
        // than 16:9 and stays 1920×1080.
        boolean horizontal = ((float) width / height > ( (float) 16/(float) 9));

        // resize!
        int newHeight = horizontal ?
                //　16:9より横長の場合、高さはそのまま使う
                height :
                //　それ以外の場合、幅に合わせて16:9の比率の高さにする
                (int) (width * 9.0f / 16.0f);

        // according to the aspect (ratio), compute width
        // 16:9の比率に合わせて動画の幅を適応させる
        int newWidth = horizontal ?
                (int) (height * 16f / 9f) :
                width;

        // 16:9に合わせたサイズで計測させる
        // 動画の比率と表示域の比率に違いがある場合、余白が生まれる可能性がある

        // 親クラスで計測する
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY));
    }

    public void setCallback(MovieListener listener) {
        this.listener = listener;
    }

    public void setMediationType(AdNetwork mediationType) {
        this.mediationType = mediationType;
    }
}
