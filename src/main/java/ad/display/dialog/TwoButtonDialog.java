/*
 * Shows a small non-cancelable popup with an ad button and a close button on a transparent window.
 * newInstance keeps the ad in the arguments and the ad unit in a static field; a null ad only
 * reports a show failure. The first global layout pass sizes the window from dimension resources
 * and then removes the listener, so later layout changes leave the size alone. Both buttons end in
 * close, which also dismisses a parent InterstitialDialog and reports the ad closed when the popup
 * is nested in one.
 */
package ad.display.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import ad.control.AdEventDispatcher;
import ad.control.AdEventDispatcher.EventType;
import app.ad.popup.AdPopupInfo;
import ads.panel.ButtonHelper;
import ad.fullscreen.view.AdController;
import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

public class TwoButtonDialog extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Static and set only for a non-null ad; OpenAdClickListener and close read it for their event
	 * reports.
	 */
	static AdController adUnit;
	/**
	 * Kept so resizeDialog can unregister the layout listener from the root's observer.
	 */
	private View rootView;

	public TwoButtonDialog() {
	}

	// ダイアログのインスタンス作成
	public static TwoButtonDialog newInstance(AdController adUnit, AdPopupInfo ad) {
		TwoButtonDialog instance = new TwoButtonDialog();
		// A null ad only reports a show failure, leaving the dialog without arguments and adUnit
		// unchanged.
		if( ad == null ) {
			// not found ad data
			AdEventDispatcher.sendEvent(instance.getActivity(), EventType.FAILURE_SHOW_AD, adUnit.getAdUnitId());
		} else {
			// フラグメントに広告情報をパラメタとして渡す
			Bundle args = new Bundle();
			args.putParcelable("interstitial_two_button_ad", ad);
			instance.setArguments(args);

			TwoButtonDialog.adUnit = adUnit;
		}
		return instance;
	}

	// ダイアログをリサイズする
	private void	resizeDialog(Dialog dialog) {
		if( dialog == null )
			return;
		// No size comparison is needed, because the listener removes itself after this one call.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		// 各要素ごとの適正なサイズをもらう
		int containerHeightResId = getResources().getIdentifier("interstitial_two_button_container_height", "dimen", getActivity().getPackageName());
		int containerWidthResId = getResources().getIdentifier("interstitial_two_button_container_width", "dimen", getActivity().getPackageName());
		int padding = getResources().getIdentifier("interstitial_two_button_container_padding", "dimen", getActivity().getPackageName());

		int containerHeight = (int)getResources().getDimension(containerHeightResId);
		int containerWidth = (int)getResources().getDimension(containerWidthResId);
		// The same padding resource serves both axes, doubled for two sides: a 280 by 200
		// container with padding 10 gives a 300 by 220 window.
		int adContainerPaddingVertical = (int)getResources().getDimension(padding) * 2;
		int adContainerPaddingHorizontal = (int)getResources().getDimension(padding) * 2;
		int dialogHeight = containerHeight;
		int dialogWidth = containerWidth;

		params.height = dialogHeight + adContainerPaddingVertical;
		params.width = dialogWidth + adContainerPaddingHorizontal;
		dialog.getWindow().setAttributes(params);
		// Removing the listener makes the resize one-shot, so the relayout caused by setAttributes
		// does not call back.
		removeLayoutListener(rootView.getViewTreeObserver(), this);
	}

	@SuppressWarnings("deprecation")
	private void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if( observer == null ) return;

		// Below API 16 only the older method name exists; from 16 on the newer one is used.
		if( Build.VERSION.SDK_INT < 16 ) {
			observer.removeGlobalOnLayoutListener(listener);
		} else {
			observer.removeOnGlobalLayoutListener(listener);
		}
	}

	final void close() {
		// インタースティシャルごと閉じる為、親ダイアログを閉じる
		InterstitialDialog parent = (InterstitialDialog) getParentFragment();
		// A parent exists only when this dialog is shown as a child fragment, and it must then be
		// an InterstitialDialog for the cast to succeed.
		if(parent != null) {
			parent.dismiss();
			// The close event is reported only when a parent interstitial was dismissed too.
			AdEventDispatcher.sendEvent(getActivity(), EventType.CLOSE_AD, adUnit.getAdUnitId());
		}

		// This dialog is dismissed in every case.
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// ダイアログのウィンドウに設定を施す
		Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);

		// Back ボタン・外領域のクリックは無視
		setCancelable(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int resId = getResources().getIdentifier("fsad_interstitial_two_button_fragment_layout", "layout", getActivity().getPackageName());
		rootView = inflater.inflate(resId, null, false);
		// Registered here and removed by resizeDialog after the first pass.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// 広告情報を取り出す
		AdPopupInfo ad = (AdPopupInfo) getArguments().getParcelable("interstitial_two_button_ad");

		// Expects the arguments set by newInstance with a non-null ad.
		String  buttonText = ad.getButtonText();
		int	buttonImageId = ButtonHelper.getButtonDrawableId(getActivity(), ad.getDisplayType());

		// UI コンポーネントを取得
		int	closeButtonId	= getResources().getIdentifier("interstitial_two_button_close", "id", getActivity().getPackageName());
		int	buttonId		= getResources().getIdentifier("interstitial_two_button_web", "id", getActivity().getPackageName());
		int	customTextId	= getResources().getIdentifier("interstitial_button_custom_text", "id", getActivity().getPackageName());

		ImageButton 		closeButton		= (ImageButton)rootView.findViewById(closeButtonId);
		ImageButton 		button			= (ImageButton)rootView.findViewById(buttonId);
		// Looked up only when the ad has button text; otherwise the custom text view keeps its
		// laid-out visibility.
		FSAutoFontSizeTextView		customText		= (buttonText==null ? null : (FSAutoFontSizeTextView)rootView.findViewById(customTextId));

		button			.setImageResource(buttonImageId);
		if( customText != null ) {
			customText		.setTextWithResize(buttonText);
			customText		.setVisibility(View.VISIBLE);
		}

		// クリックリスナーをセットする
		button			.setOnClickListener(new OpenAdClickListener(this, ad));
		closeButton		.setOnClickListener(new CloseClickListener(this));

		// 各ボタンにタッチリスナーをセットする
		ButtonHelper.attachColorTouchListener(getActivity(), button);
		ButtonHelper.attachColorTouchListener(getActivity(), closeButton);

		return rootView;
	}

	// ビューが出来たのでサイズを適正化する
	@Override
	public void onGlobalLayout() {
		// サイズの適正化
		resizeDialog( getDialog() );
	}
}
