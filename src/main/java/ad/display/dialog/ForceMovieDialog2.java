/*
 * Plays an ad movie in a full-screen, black, non-cancelable dialog fragment whose window is kept
 * at the display's size. newInstance puts the ad in the arguments and the ad unit in a static
 * field, and onCreateView hands that ad unit to the movie view as its callback, so newInstance
 * must come first. onCreateView inflates the layout by resource name and hides the preparing
 * container and close button. When an ad is present it also adds the ad's info icon and lets taps
 * on the root view toggle the close button. Teardown stops the movie, then clears the activity's
 * full-screen flag and orientation request.
 */
package ad.display.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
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

import ads.panel.InfoIconHelper;
import app.ad.popup.AdPopupInfo;
import ad.fullscreen.view.AdView;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;

public class ForceMovieDialog2 extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Static, so every instance shares the ad unit from the latest newInstance call, and
	 * onCreateView wires in whatever is stored at that time.
	 */
	private static AdView adUnit;

	public ForceMovieDialog2() {
	}

	// ダイアログのインスタンス作成
	public static ForceMovieDialog2 newInstance(AdView adUnit, AdPopupInfo ad) {
		ForceMovieDialog2  instance = new ForceMovieDialog2();

		instance.setCancelable(false);
		// フラグメントに広告情報をパラメタとして渡す
		Bundle args = new Bundle();
		// The ad travels in the arguments bundle, which the fragment keeps, while the ad unit is
		// held only in the static field.
		args.putParcelable("pinp_movie_ad", ad);
		instance.setArguments(args);

		ForceMovieDialog2.adUnit = adUnit;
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

	public FSMovieView getMovieView() {
		// The cast needs the root of the inflated layout to be an FSMovieView; getView is null
		// before onCreateView and after onDestroyView.
		return (FSMovieView)getView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// ダイアログのウィンドウに設定を施す
		Window window = dialog.getWindow();
		// Window features must be requested before content is added, which happens after
		// onCreateDialog returns.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		// MATCH_PARENT is only the starting layout; the first global layout pass then sets the
		// exact display size in pixels.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);

		// Back ボタンは無視、外領域も無視
		setCancelable(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// アクティビティを全画面にする
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Layouts and ids are looked up by name in the host app's package; getIdentifier returns 0
		// for a name it cannot find.
		int resId = getResources().getIdentifier("fsad_force_movie_fragment_layout", "layout", getActivity().getPackageName());
		View view = inflater.inflate(resId, null, false);
		// The listener is never removed, so every layout pass runs resizeDialog.
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// UI コンポーネントを設定する
		int	preparingLayoutId = getResources().getIdentifier("movie_view_preparing_container", "id", getActivity().getPackageName());
		int closeButtonId	= getResources().getIdentifier("movie_view_close_button", "id", getActivity().getPackageName());
		int	movieViewId	= getResources().getIdentifier("force_movie_view", "id", getActivity().getPackageName());

		view.findViewById(preparingLayoutId).setVisibility(View.GONE);
		view.findViewById(closeButtonId).setVisibility(View.GONE);
		// A non-clickable movie view leaves taps to the root view, where the toggle listener is
		// set.
		view.findViewById(movieViewId).setClickable(false);

		// AdView のムービーハンドラを更新する
		((FSMovieView)view.findViewById(movieViewId)).setCallback(adUnit);

		// 広告情報を取り出す
		if( getArguments() == null )
			return view;
		AdPopupInfo ad = (AdPopupInfo) getArguments().getParcelable("pinp_movie_ad");
		// Without arguments or an ad, no info icon or toggle listener is set, so the close button
		// stays hidden.
		if( ad == null ) {
			return view;
		}

		// 情報アイコンを設定する
		InfoIconHelper.updateInfoIcon(view, ad);

		// ビューをクリックしたら閉じるボタンの表示/非表示を切り替える
		view.setOnClickListener(new MovieViewToggleListener(this, view));

		return view;
	}

	@Override
	public void onDestroyView() {
		// ビューが破棄される前にムービーを止める
		if( getView() != null )
			getMovieView().stopMovie();
		// Stopping happens before super, while getView still returns the view.
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 画面の向きと全画面を元に戻す
		// Resets any orientation lock, so an orientation the activity set before showing the
		// dialog is lost as well.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Undoes the FLAG_FULLSCREEN that onCreateView added to the activity's window.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// ビューが出来たのでサイズを適正化する
	@Override
	public void onGlobalLayout() {
		// サイズの適正化
		resizeDialog( getDialog() );
	}
}
