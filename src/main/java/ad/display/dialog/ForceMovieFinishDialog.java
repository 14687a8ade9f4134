/*
 * Shows the end screen after a forced movie: title, body, a footer button, a close button, a
 * repeat button, and web-rendered banner and icon views. newInstance keeps a single static
 * instance, and sets the static host and a MovieFinishWebView renderer only when it creates a new
 * one. The three click listeners read the static host and Callback listener. onViewCreated renders
 * the ad into both views with the same renderer. onDestroy clears the instance so that the next
 * newInstance starts fresh, and tells the host the movie is no longer playing.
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
import ad.fullscreen.view.ForceMovieFsAd;
import ads.panel.ButtonHelper;
import ads.panel.MovieFinishWebView;
import app.ad.popup.AdPopupInfo;

import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

public class ForceMovieFinishDialog extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    // ********** Private Fields ********** //

    static ForceMovieFsAd host = null;
    /**
     * Static, so setCallback on any instance replaces the callback that all three click listeners
     * call.
     */
    static Callback listener = null;

    private static ForceMovieFinishDialog instance = null;
    /**
     * Created together with each new instance, bound to the host's activity.
     */
    private static MovieFinishWebView adRenderer = null;

    // ********** Private Methods ********** //

    private void resizeToScreen(Dialog dialog) {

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

    public void setCallback(Callback callback) {
        listener = callback;
    }

    /**
     * Returns the existing instance unchanged while one exists; in that case the activity and ad
     * passed in are ignored. The instance is cleared when it is destroyed.
     */
    public static ForceMovieFinishDialog newInstance(ForceMovieFsAd activity, AdPopupInfo ad) {

        // A dialog still alive is reused as it is, including its old arguments and renderer.
        if (instance != null) return instance;

        instance = new ForceMovieFinishDialog();
        // Cancelable, unlike ForceMovieDialog, but onCreateDialog turns off dismissal by an
        // outside touch.
        instance.setCancelable(true);

        Bundle args = new Bundle();
        args.putParcelable("force_movie_finish_ad", ad);
        instance.setArguments(args);

        // host is assumed non-null here, since its activity is read without a check.
        adRenderer = new MovieFinishWebView(activity.getActivity());
        host = activity;

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host activity's window goes full screen before the dialog is built; onDestroy clears
        // the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int id = getResources().getIdentifier("fsad_force_movie_finish_fragment_layout",
                                              "layout",
                                              getActivity().getPackageName());
        View view = inflater.inflate(id, null, false);
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);

        if (getArguments() == null) {
            return view;
        }

        AdPopupInfo adInfo = getArguments().getParcelable("force_movie_finish_ad");
        if (adInfo == null) {
            // A missing ad is reported as FAILURE_SHOW_AD, and the view is returned without any
            // bindings.
            AdEventDispatcher.sendEvent(view.getContext(), AdEventDispatcher.EventType.FAILURE_SHOW_AD,
                    host.getAdUnitId());
            return view;
        }
        String title = adInfo.getTitle();
        String message = adInfo.getMessage();
        String buttonText = adInfo.getButtonText();
        // Called without the extra flag that the carousel passes.
        int buttonDrawableId = ButtonHelper.getButtonDrawableId(getActivity(), adInfo.getDisplayType());

        int closeButtonId = getResources().getIdentifier("force_movie_finish_close", "id", getActivity().getPackageName());
        int footerButtonId = getResources().getIdentifier("force_movie_finish_button", "id", getActivity().getPackageName());
        int repeatButtonId = getResources().getIdentifier("force_movie_finish_repeat", "id", getActivity().getPackageName());
        int titleViewId = getResources().getIdentifier("force_movie_finish_title", "id", getActivity().getPackageName());
        int bodyTextViewId = getResources().getIdentifier("force_movie_finish_body", "id", getActivity().getPackageName());
        int customTextViewId = getResources().getIdentifier("force_movie_finish_button_custom_text", "id", getActivity().getPackageName());

        ImageButton closeButton = view.findViewById(closeButtonId);
        ImageButton footerButton = view.findViewById(footerButtonId);
        ImageButton repeatButton = view.findViewById(repeatButtonId);
        TextView titleView = view.findViewById(titleViewId);
        TextView bodyView = view.findViewById(bodyTextViewId);
        // Looked up only when there is button text, which is also what chooses the footer's touch
        // feedback below.
        FSAutoFontSizeTextView customTextView = buttonText == null ? null :
                                                view.findViewById(customTextViewId);

        titleView.setText(title);
        bodyView.setText(message);
        if (customTextView != null) {
            customTextView.setTextWithResize(buttonText);
            customTextView.setVisibility(View.VISIBLE);
        }

        closeButton.setOnClickListener(new ForceMovieFinishCloseListener(this));
        footerButton.setOnClickListener(new ForceMovieFinishButtonListener(this, adInfo));
        repeatButton.setOnClickListener(new ForceMovieFinishRepeatListener(this));

        // Same id as footerButton, so this sets the drawable on that button.
        ImageButton footerImageButton = view.findViewById(footerButtonId);
        footerImageButton.setImageResource(buttonDrawableId);
        ButtonHelper.attachColorTouchListener(getActivity(), closeButton);
        ButtonHelper.attachColorTouchListener(getActivity(), repeatButton);
        if (customTextView != null) {
            ButtonHelper.attachTextTouchListener(getActivity(), footerButton, customTextView);
        } else {
            ButtonHelper.attachColorTouchListener(getActivity(), footerButton);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are read without a null check; newInstance always sets them.
        AdPopupInfo ad = getArguments().getParcelable("force_movie_finish_ad");
        if (ad == null) {
            return;
        }

        int webViewResId = getResources().getIdentifier("force_movie_finish_banner", "id", getActivity().getPackageName());
        int iconResId = getResources().getIdentifier("force_movie_finish_icon", "id", getActivity().getPackageName());

        // One renderer draws the same ad into both the banner view and the icon view.
        adRenderer.show(this, host, webViewResId, ad);
        adRenderer.show(this, host, iconResId, ad);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that the next newInstance builds a new dialog and renderer.
        instance = null;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (host == null) {
            return;
        }

        // Tells the host that playback has ended once this screen is gone, whichever button closed
        // it.
        host.setPlaying(false);
    }

    @Override
    public void onGlobalLayout() {
        resizeToScreen(getDialog());
    }

    // ********** Public Interface ********** //

    public interface Callback {
        void onRepeat();
        void onClose();
    }
}
