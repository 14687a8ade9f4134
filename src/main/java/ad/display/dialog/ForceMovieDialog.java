/*
 * Full-screen dialog that plays a forced movie ad and cannot be dismissed by the back key or an
 * outside touch. newInstance stores the ad in the arguments and sets the static host. onCreateView
 * makes that host the FSMovieView's callback, hides the preparing overlay and the close button,
 * and sets the info icon. On each global layout the dialog window is sized to the display.
 * onDestroy clears the activity's full-screen flag and releases its orientation.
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

import ad.fullscreen.view.ForceMovieFsAd;
import ads.panel.InfoIconHelper;
import app.ad.popup.AdPopupInfo;

import jp.co.cydalor.polymorphicads.view.common.FSMovieView;

public class ForceMovieDialog extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    // ********** Private Fields ********** //

    private static ForceMovieFsAd host = null;

    // ********** Private Methods ********** //

    private void resizeToScreen(Dialog dialog) {

        // getDialog returns null when the fragment is not shown as a dialog.
        if (dialog == null) {
            return;
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
        // Setting the window lays it out again, so it is set only when its size changes.
        if (layout.width == screenSize.x && layout.height == screenSize.y) {
            return;
        }
        layout.width = screenSize.x;
        layout.height = screenSize.y;
        dialog.getWindow().setAttributes(layout);
    }

    // ********** Public Methods ********** //

    public static ForceMovieDialog newInstance(ForceMovieFsAd activity, AdPopupInfo ad) {
        ForceMovieDialog dialog = new ForceMovieDialog();
        // Not cancelable, so the back key does not dismiss it.
        dialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putParcelable("force_movie_ad", ad);
        dialog.setArguments(args);

        host = activity;
        return dialog;
    }

    public FSMovieView getMovieView() {
        // Casts the fragment's root view, so this works only if the inflated layout's root is an
        // FSMovieView.
        return (FSMovieView) getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        // Features must be requested before the window has content, which is why this happens here
        // and not in onCreateView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Also applied to the host activity's window, and cleared again in onDestroy.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int layoutResId = getResources().getIdentifier("fsad_force_movie_fragment_layout",
                "layout",
                getActivity().getPackageName());
        View container_view = inflater.inflate(layoutResId, null, false);
        container_view.getViewTreeObserver().addOnGlobalLayoutListener(this);

        int webPreparing = getResources().getIdentifier("movie_view_preparing_container", "id", getActivity().getPackageName());
        int closeButtonId = getResources().getIdentifier("movie_view_close_button", "id", getActivity().getPackageName());
        int movieViewId = getResources().getIdentifier("force_movie_view", "id", getActivity().getPackageName());

        // The preparing container and the close button are hidden while the movie plays.
        container_view.findViewById(webPreparing).setVisibility(View.GONE);
        container_view.findViewById(closeButtonId).setVisibility(View.GONE);

        FSMovieView fsMovieView = container_view.findViewById(movieViewId);
        // The movie view does not take clicks and reports to the static host.
        fsMovieView.setClickable(false);
        fsMovieView.setCallback(host);

        // Without arguments or an ad, the view is returned without the info icon.
        if (getArguments() == null) {
            return container_view;
        }

        AdPopupInfo adInfo = getArguments().getParcelable("force_movie_ad");
        if (adInfo == null) {
            return container_view;
        }
        InfoIconHelper.updateInfoIcon(container_view, adInfo);

        return container_view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases any orientation lock the activity set for the movie.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onGlobalLayout() {
        resizeToScreen(getDialog());
    }
}
