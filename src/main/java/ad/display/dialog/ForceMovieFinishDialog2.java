/*
 * Shows the screen after a forced movie ad: a full-screen, Back-cancelable dialog fragment with a
 * title, body text, an ad button, a repeat button and a close button. Banner and icon content is
 * filled in by a web-view helper. The ad unit, callback, helper and current dialog live in static
 * fields, which the button listeners in this package read directly. The expected order is
 * newInstance, optionally setCallback, then showing, which runs onCreateDialog, onCreateView and
 * onViewCreated, while each layout pass resizes the window to the display. onDestroy clears the
 * stored dialog, the activity's full-screen flag and the ad unit's playing flag.
 */
package ad.display.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import ad.control.AdEventDispatcher;
import app.ad.popup.AdPopupInfo;
import ads.panel.ButtonHelper;
import ads.panel.MovieFinishWebView;
import ad.fullscreen.view.AdView;
import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

public class ForceMovieFinishDialog2 extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * onClose comes from the close and ad buttons, onRepeat from the repeat button, and both
	 * follow dismissal.
	 */
	public interface ForceMovieFinishCallback {
		public void onClose();
		public void onRepeat();
	}

	/**
	 * Written only by setCallback and not cleared on destroy, so it stays in force for later
	 * dialogs until replaced; null means no notices are sent.
	 */
	static ForceMovieFinishCallback callback;
	private	static ForceMovieFinishDialog2 instance;
	static AdView adUnit;
	/**
	 * Rebuilt on each call that creates a dialog, from the ad unit's activity.
	 */
	private	static MovieFinishWebView webHelper;

	public ForceMovieFinishDialog2() {
	}

	// ダイアログのインスタンス作成（既にあればそれを返す）
	public static ForceMovieFinishDialog2 newInstance(AdView adUnit, AdPopupInfo ad) {
		// One dialog at a time: while it exists, later calls ignore new adUnit and ad arguments and
		// return it. It is cleared when it is destroyed.
		if( instance != null )
			return instance;
		instance = new ForceMovieFinishDialog2();
		// Back dismisses the dialog without any callback, though onDestroy still runs its cleanup.
		instance.setCancelable(true);

		// フラグメントに広告情報をパラメタとして渡す
		Bundle args = new Bundle();
		args.putParcelable("pinp_movie_finish_ad", ad);
		instance.setArguments(args);

		// バナーとアイコン用の WebView を用意する
		webHelper = new MovieFinishWebView(adUnit.getActivity());

		// 広告ユニットもセットしておく
		ForceMovieFinishDialog2.adUnit = adUnit;

		// The helper is built from adUnit's activity, so adUnit must be non-null on a call that
		// creates a dialog.
		return instance;
	}

	// ダイアログを画面サイズにリサイズする
	private void	resizeDialog(Dialog dialog) {
		if( dialog == null )
			return;

		WindowManager wm = (WindowManager) getActivity().getWindowManager();
		Display    disp = wm.getDefaultDisplay();
		Point      size = new Point();

		disp.getSize(size);

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Setting the window lays it out again, so it is set only when its size changes.
		if (params.width == size.x && params.height == size.y)
			return;

		params.width = size.x;
		params.height = size.y;
		dialog.getWindow().setAttributes(params);
	}

	public void setCallback(ForceMovieFinishCallback cb) {
		callback = cb;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// アクティビティを全画面にする
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The activity's window goes full screen before the dialog is built; onDestroy clears the
		// flag.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// ダイアログのウィンドウに設定を施す
		Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 外領域のクリックは無視し、Back ボタンでは閉じられるようにする
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int resId = getResources().getIdentifier("fsad_force_movie_finish_fragment_layout", "layout", getActivity().getPackageName());
		View view = inflater.inflate(resId, null, false);
		// Never removed, so every layout pass resizes the window to the display.
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// 広告情報を取り出す
		if( getArguments() == null )
			return view;
		AdPopupInfo ad = (AdPopupInfo) getArguments().getParcelable("pinp_movie_finish_ad");
		if( ad == null ) {
			// A missing ad reports a show failure and leaves the layout without texts or button
			// listeners; onViewCreated also skips its banner and icon.
			AdEventDispatcher.sendEvent(view.getContext(), AdEventDispatcher.EventType.FAILURE_SHOW_AD, adUnit.getAdUnitId());
			return view;
		}

		String	title = ad.getTitle();
		String  bodyText = ad.getMessage();
		String  buttonText = ad.getButtonText();
		// The ad button image is chosen from the ad's display type.
		int        buttonImageId = ButtonHelper.getButtonDrawableId(getActivity(), ad.getDisplayType());

		// UIコンポーネントを取得
		int	closeButtonId = getResources().getIdentifier("force_movie_finish_close", "id", getActivity().getPackageName());
		int	adButtonId = getResources().getIdentifier("force_movie_finish_button", "id", getActivity().getPackageName());
		int	repeatButtonId = getResources().getIdentifier("force_movie_finish_repeat", "id", getActivity().getPackageName());
		int	titleId = getResources().getIdentifier("force_movie_finish_title", "id", getActivity().getPackageName());
		int	bodyId = getResources().getIdentifier("force_movie_finish_body", "id", getActivity().getPackageName());
		int	customTextId = getResources().getIdentifier("force_movie_finish_button_custom_text", "id", getActivity().getPackageName());

		ImageButton		closeButton		= (ImageButton)view.findViewById(closeButtonId);
		ImageButton 		adButton		= (ImageButton)view.findViewById(adButtonId);
		ImageButton 		repeatButton	= (ImageButton)view.findViewById(repeatButtonId);
		TextView		titleTextView	= (TextView)view.findViewById(titleId);
		TextView		bodyTextView	= (TextView)view.findViewById(bodyId);
		// Looked up only when the ad has button text; otherwise it stays as laid out and the ad
		// button gets the plain color touch feedback below.
		FSAutoFontSizeTextView		customText		= (buttonText==null ? null : (FSAutoFontSizeTextView)view.findViewById(customTextId));

		titleTextView	.setText(title);
		bodyTextView	.setText(bodyText);
		if( customText != null ) {
			customText		.setTextWithResize(buttonText);
			customText		.setVisibility(View.VISIBLE);
		}

		// クリックリスナーをセットする
		closeButton.setOnClickListener(new ForceMovieCloseListener2(this));
		// The listeners read callback and adUnit from the static fields, not from this dialog.
		adButton.setOnClickListener(new ForceMovieAdClickListener(this, ad));
		repeatButton.setOnClickListener(new ForceMovieRepeatListener(this));

		// 画像をセットする
		ImageButton button = (ImageButton)view.findViewById(adButtonId);
		button.setImageResource(buttonImageId);

		// 各ボタンにタッチリスナーをセットする
		ButtonHelper.attachColorTouchListener(getActivity(), closeButton);
		ButtonHelper.attachColorTouchListener(getActivity(), repeatButton);
		if( customText != null ) {
			// With custom text, the touch listener is given the text view along with the ad
			// button.
			ButtonHelper.attachTextTouchListener(getActivity(), adButton, customText);
		} else {
			ButtonHelper.attachColorTouchListener(getActivity(), adButton);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so the next newInstance builds a fresh dialog.
		instance = null;
		// アクティビティの全画面を解除する
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if( ForceMovieFinishDialog2.adUnit == null )
			return;
		// Skipped when no ad unit was ever stored.
		ForceMovieFinishDialog2.adUnit.setPlaying(false);
	}

	// ビューが出来たのでサイズを適正化する
	@Override
	public void onGlobalLayout() {
		// サイズの適正化
		resizeDialog( getDialog() );
	}

	// バナーとアイコンのコンテンツを表示する
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView has returned the layout, so the banner and icon ids resolve
		// inside it.
		super.onViewCreated(view, savedInstanceState);

		// 広告情報を取り出す
		AdPopupInfo ad = (AdPopupInfo) getArguments().getParcelable("pinp_movie_finish_ad");
		if( ad == null )
			return;

		// バナーとアイコンの ID を取得
		int	bannerId = getResources().getIdentifier("force_movie_finish_banner", "id", getActivity().getPackageName());
		int	iconId = getResources().getIdentifier("force_movie_finish_icon", "id", getActivity().getPackageName());

		// バナーとアイコンを表示する
		webHelper.show(this, adUnit, bannerId, ad);
		// The same helper and ad fill both the banner view and the icon view, each addressed by
		// its id.
		webHelper.show(this, adUnit, iconId, ad);
	}
}
