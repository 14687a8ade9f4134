/*
 * Shows an interstitial ad in a non-cancelable dialog fragment on a transparent window: body text,
 * an ad button with optional custom text, a close button, and web content handed to a helper.
 * newInstance keeps the ad in the arguments, and the ad unit and a fresh helper in static fields;
 * given a null ad it only reports a show failure. Views are built in onCreateView and the web
 * content is set up in onViewCreated. The window size is computed from dimension resources plus
 * the body text's laid-out height, and is rechecked on every global layout pass.
 * TwoButtonDialog.close dismisses this dialog when it is the popup's parent fragment.
 */
package ad.display.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import ad.control.AdEventDispatcher;
import ad.control.AdEventDispatcher.EventType;
import ads.panel.ButtonHelper;
import ads.panel.InterstitialWebView;
import app.ad.popup.AdPopupInfo;
import ad.fullscreen.view.AdController;
import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

// インタースティシャル広告用ダイアログ
public class InterstitialDialog extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Static and set only when newInstance gets an ad, so a null-ad call leaves the earlier ad
	 * unit in place.
	 */
	static AdController adUnit;
	/**
	 * Replaced by each newInstance call.
	 */
	private	static InterstitialDialog	instance;
	/**
	 * A new helper is made for each ad given to newInstance.
	 */
	private	static InterstitialWebView	webHelper;

	public InterstitialDialog() {
	}

	// ダイアログのインスタンス作成
	public static InterstitialDialog newInstance(AdController adUnit, AdPopupInfo ad) {
		instance = new InterstitialDialog();
		// Not attached yet, so the failure event is sent with the ad unit's context.
		if( ad == null ) {
			// 広告情報が無いので表示失敗を通知する
			AdEventDispatcher.sendEvent(adUnit.getContext(), EventType.FAILURE_SHOW_AD, adUnit.getAdUnitId());
		} else {
			// フラグメントに広告情報をパラメタとして渡す
			Bundle args = new Bundle();
			args.putParcelable("interstitial_ad", ad);
			instance.setArguments(args);

			// インタースティシャルのコンテンツ用 WebView を用意する
			webHelper = new InterstitialWebView();

			// 広告ユニットもセットしておく
			InterstitialDialog.adUnit = adUnit;
		}
		// With a null ad the returned dialog carries no arguments.
		return instance;
	}

	// ダイアログをリサイズする
	private void	resizeDialog(Dialog dialog) {
		if( dialog == null )
			return;
		// The window's current attributes are read so the new size can be compared with them
		// before anything is set.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		// 各要素ごとの適正なサイズをもらう
		int headerHeightResId	= getResources().getIdentifier("interstitial_header_container_height", "dimen", getActivity().getPackageName());
		int adContainerHeightResId		= getResources().getIdentifier("interstitial_ad_container_height", "dimen", getActivity().getPackageName());
		int adContainerWidthResId		= getResources().getIdentifier("interstitial_ad_container_width", "dimen", getActivity().getPackageName());
		int bgPaddingVResId		= getResources().getIdentifier("interstitial_background_padding_vertical", "dimen", getActivity().getPackageName());
		int bgPaddingHResId		= getResources().getIdentifier("interstitial_background_padding_horizontal", "dimen", getActivity().getPackageName());
		int bodyPaddingVResId	= getResources().getIdentifier("interstitial_dialog_body_text_padding_vertical", "dimen", getActivity().getPackageName());
		int buttonHeightResId	= getResources().getIdentifier("interstitial_button_height", "dimen", getActivity().getPackageName());

		// getDimension gives pixels as a float; the cast drops the fraction.
		int	headerHeight = (int)getResources().getDimension(headerHeightResId);
		int	adContainerHeight		= (int)getResources().getDimension(adContainerHeightResId);
		int adContainerWidth		= (int)getResources().getDimension(adContainerWidthResId);
		// Padding applies on both sides, hence doubled: 16 per side adds 32.
		int bgPaddingV	= (int)getResources().getDimension(bgPaddingVResId) * 2;
		int bgPaddingH	= (int)getResources().getDimension(bgPaddingHResId) * 2;
		// Width is the ad container plus side padding alone; the body text does not change it.
		int dialogHeight = headerHeight + adContainerHeight;
		int dialogWidth = adContainerWidth;

		// 本文テキストの有無で余白と表示を切り替える
		TextView bodyTextView	= (TextView)dialog.findViewById(getResources().getIdentifier("interstitial_body_text_view", "id", getActivity().getPackageName()));
		// Reads the text that onCreateView set, through the dialog's own content view.
		boolean	bodyTextExists = bodyTextView.getText().length() > 0;
		int	bodyPaddingV	= 0;
		if( bodyTextExists ) {
			// Vertical padding is applied only around a non-empty body text.
			bodyPaddingV	= (int)getResources().getDimension(bodyPaddingVResId);
		}

		// 左右の余白は現在の値を使い、上下の余白だけ設定する
		int bodyPaddingH	= bodyTextView.getCompoundPaddingLeft();
		bodyTextView.setPadding(bodyPaddingH, bodyPaddingV, bodyPaddingH, bodyPaddingV);
		// getHeight is the height from the last layout, so a padding change made just above shows
		// up on a later pass, which this still-registered listener catches.
		int	bodyHeight = (bodyTextExists ? bodyTextView.getHeight() : 0 ) + (int)getResources().getDimension(buttonHeightResId);
		// An empty body is removed from layout and counts as zero, leaving only the button height.
		bodyTextView.setVisibility( bodyTextExists ? View.VISIBLE : View.GONE);

		dialogHeight += bodyHeight;
		// Example: header 40 + ad 250 + body 60 + button 48 + padding 32 gives a window height of
		// 430.
		// This listener is never removed; setting the window lays it out again, so it is set only
		// when its size changes.
		if( params.height == dialogHeight + bgPaddingV && params.width == dialogWidth + bgPaddingH )
			return;
		// Example with no body text: header 40, ad 250, button 48 and padding 32 give a height of
		// 370.
		params.height	= dialogHeight + bgPaddingV;
		params.width	= dialogWidth + bgPaddingH;
		dialog.getWindow().setAttributes(params);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// ダイアログのウィンドウに設定を施す
		Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// Transparent, so only the layout's own drawing shows around the content.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);

		// Back ボタン・外領域のクリックは無視
		setCancelable(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int resId = getResources().getIdentifier("fsad_interstitial_fragment_layout", "layout", getActivity().getPackageName());
		View view = inflater.inflate(resId, null, false);
		// The listener stays registered, so resizeDialog runs on every layout pass.
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// 広告情報を取り出す
		AdPopupInfo ad = (AdPopupInfo) getArguments().getParcelable("interstitial_ad");

		// Expects the arguments that newInstance sets when it is given a non-null ad.
		String  bodyText = ad.getMessage();
		String  buttonText = ad.getButtonText();
		int        buttonImageId = ButtonHelper.getButtonDrawableId(getActivity(), ad.getDisplayType());

		// UI コンポーネントを取得
		int	bodyTextViewId	= getResources().getIdentifier("interstitial_body_text_view", "id", getActivity().getPackageName());
		int	closeButtonId	= getResources().getIdentifier("interstitial_close_button", "id", getActivity().getPackageName());
		int	buttonId		= getResources().getIdentifier("interstitial_button", "id", getActivity().getPackageName());
		int	customTextId		= getResources().getIdentifier("interstitial_button_custom_text", "id", getActivity().getPackageName());

		TextView 			bodyTextView	= (TextView)view.findViewById(bodyTextViewId);
		ImageButton 		closeButton		= (ImageButton)view.findViewById(closeButtonId);
		ImageButton 		button			= (ImageButton)view.findViewById(buttonId);
		// Looked up only when the ad has button text; without it the ad button gets plain color
		// touch feedback below.
		FSAutoFontSizeTextView		customText		= (buttonText==null ? null : (FSAutoFontSizeTextView)view.findViewById(customTextId));

		bodyTextView	.setText(bodyText);
		// The image is chosen from the ad's display type.
		button			.setImageResource(buttonImageId);
		if( customText != null ) {
			customText		.setTextWithResize(buttonText);
			customText		.setVisibility(View.VISIBLE);
		}

		// クリックリスナーをセットする
		button			.setOnClickListener(new ForceMovieClickListener(this, ad));
		closeButton		.setOnClickListener(new ForceMovieCloseListener(this));

		// 各ボタンにタッチリスナーをセットする
		ButtonHelper.attachColorTouchListener(getActivity(), closeButton);
		if( customText != null ) {
			ButtonHelper.attachTextTouchListener(getActivity(), button, customText);
		} else {
			ButtonHelper.attachColorTouchListener(getActivity(), button);
		}

		return view;
	}

	// ビューが出来たのでサイズを適正化する
	@Override
	public void onGlobalLayout() {
		// サイズの適正化
		resizeDialog( getDialog() );
	}

	// インタースティシャルのコンテンツを表示する
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs once onCreateView has returned, so the web view id resolves inside the layout.
		super.onViewCreated(view, savedInstanceState);

		// 広告情報を取り出す
		AdPopupInfo ad = (AdPopupInfo) getArguments().getParcelable("interstitial_ad");
		if( ad == null )
			return;

		// インタースティシャルを表示する
		int webViewId = getResources().getIdentifier("interstitial_web_view", "id", getActivity().getPackageName());
		// The helper is given this dialog, the static ad unit and the web view's id along with the
		// ad.
		webHelper.show(this, adUnit, webViewId, ad);
	}
}
